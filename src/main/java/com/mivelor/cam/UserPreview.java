package com.mivelor.cam;

import android.graphics.Bitmap;

/**
 * One camera's preview picture from a "Live View" push (GcmMessageHandler): the camera's name, its
 * label and the latest picture.
 */
public class UserPreview {

    private String name;
    private String label;
    private Bitmap bitmap;

    public UserPreview(String name, String label, Bitmap bitmap) {
        this.name = name;
        this.label = label;
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
