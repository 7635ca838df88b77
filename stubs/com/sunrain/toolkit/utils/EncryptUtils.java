package com.sunrain.toolkit.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in for the toolkit library's EncryptUtils: only encryptMD5ToString, by the JDK. */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    /** Upper-case hex of the MD5 of the UTF-8 bytes; "" for null or empty text. */
    public static String encryptMD5ToString(String data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
