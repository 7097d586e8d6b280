/*
 * Turns any string into a 40-character lowercase hex string by taking SHA-1 over its UTF-8 bytes
 * and writing two digits per digest byte.
 */
package com.belrito.android.umslibrary.http;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text into the lowercase hex form used for chat thread ids.
 */
public class HashUtils {

    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking gives an int from 0 to 255, so each byte prints as exactly two digits,
                // for example 10 as "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
