/*
 * Snapshot of a camera for display: constructors that take a preview image mark it online, and the
 * name-and-id constructor marks it offline with no images.
 */
package com.mivelor.model;

import android.graphics.Bitmap;

public class CameraSnapshot {
    public String id,cameraName;
    public Bitmap previewImage;
    public Bitmap hdPreviewImage;
    public boolean online;

    /**
     * hdPreviewImage stays null with this constructor.
     */
    public CameraSnapshot(String cameraName,String id, Bitmap previewImage) {
        this.previewImage = previewImage;
        this.id = id;
        this.cameraName = cameraName;
        this.online = true;
    }

    public CameraSnapshot(String cameraName, String id, Bitmap previewImage, Bitmap hdPreviewImage) {
        this.previewImage = previewImage;
        this.hdPreviewImage = hdPreviewImage;
        this.id = id;
        this.cameraName = cameraName;
        this.online = true;
    }

    public CameraSnapshot(String cameraName, String id) {
        this.id = id;
        this.cameraName = cameraName;
        this.online = false;
    }
}
