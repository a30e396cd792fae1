/*
 * Reads the full display width in pixels from system resources.
 */
package com.mivelor.util;

import android.content.res.Resources;

public class DimensionUtil {

    public static int getDisplayWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
