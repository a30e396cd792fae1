/*
 * Checked error from Base64.decode, carrying the platform's message.
 */
package com.mivelor.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
