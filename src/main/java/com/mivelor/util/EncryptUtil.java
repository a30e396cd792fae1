package com.mivelor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The token pair that cameras and viewers of one account exchange, and the checksum of the
 * admin file and of the purchase request.
 */
public class EncryptUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Maps a token to upper-case hex, which holds none of the characters the message parser
     * splits on ('-', ';', ':') or tests for ('n').
     */
    public static String createMapping(String token) {
        return hex(token.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Reverses createMapping. A mapping cut from a message with its leading ':' is read too.
     */
    public static String createPassword(String mapping) {
        if (mapping.startsWith(":")) {
            mapping = mapping.substring(1);
        }
        byte[] bytes = new byte[mapping.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(mapping.charAt(2 * i), 16) << 4)
                    | Character.digit(mapping.charAt(2 * i + 1), 16));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 of the text in hex, so it holds no ';', where the admin file is split.
     */
    public static String getCheckSum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return hex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
