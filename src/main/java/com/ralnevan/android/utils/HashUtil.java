/*
 * A static SHA-1 helper. text must not be null, since getBytes is called on it.
 */
package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes identifiers before they leave the device.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @return the SHA-1 digest of the text's UTF-8 bytes, as 40 lower-case hex digits
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff lifts the signed byte into 0..255 before formatting, so byte -1 prints as
                // "ff" and 10 prints as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so neither catch is expected to
            // run. Both rethrow unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
