/*
 * Wraps Android's Base64. Encoding gives a single line without breaks, and decoding turns
 * malformed input into a checked Base64DecoderException.
 */
package com.mivelor.util;

/**
 * Standard Base64 for pictures sent in messages and pushes.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
