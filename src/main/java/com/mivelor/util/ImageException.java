/*
 * Checked error from Base64Util.decode for a malformed picture string.
 */
package com.mivelor.util;

public class ImageException extends Exception {

    public ImageException(String message) {
        super(message);
    }
}
