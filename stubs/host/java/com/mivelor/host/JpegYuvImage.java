/*
 * The phone's JPEG encoder for camera frames (android.graphics.YuvImage.compressToJpeg), which
 * Robolectric leaves out: a shadow that turns the NV21 picture into RGB and compresses that bitmap.
 * Named in src/test/resources/robolectric.properties, so the tests and the start command use it.
 */
package com.mivelor.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class JpegYuvImage {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int w = real.getWidth();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x, py = rect.top + y;
                int vu = w * real.getHeight() + py / 2 * w + px / 2 * 2;
                int l = yuv[py * w + px] & 0xff, v = (yuv[vu] & 0xff) - 128, u = (yuv[vu + 1] & 0xff) - 128;
                argb[y * rect.width() + x] = 0xff000000 | clamp(l + 1.402 * v) << 16
                        | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
