package com.mivelor.util;

/**
 * Decodes the Base64 pictures of the old push messages.
 */
public class Base64Util {

    public static byte[] decode(String data) throws ImageException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new ImageException(e.getMessage());
        }
    }
}
