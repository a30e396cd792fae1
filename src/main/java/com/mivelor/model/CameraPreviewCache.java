/*
 * Stores a camera's preview as Base64 text of a PNG so the object can be serialized. The
 * constructor encodes the bitmap and records the time, and getBitmapFromString decodes the image
 * back.
 */
package com.mivelor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class CameraPreviewCache implements Serializable {

    public String id;
    public String cameraName;

    /**
     * Milliseconds since the epoch when this entry was built.
     */
    public long timeCashed;

    public CameraPreviewCache(String id, String cameraName,Bitmap previewImage) {
        this.id = id;
        this.cameraName = cameraName;
        this.imageString = getStringFromBitmap(previewImage);
        this.timeCashed = System.currentTimeMillis();
    }

    private String getStringFromBitmap(Bitmap bitmapPicture) {
        String encodedImage;
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect and decoding restores the
        // same pixels.
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100,
                byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }
    /**
     * Bitmap is not Serializable, so the image is held as this string.
     */
    private String imageString;

    public Bitmap getBitmapFromString() {
        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return bitmap;
    }

}
