package com.bridevia.classes;

import java.security.MessageDigest;

public class MD5 {
    static String tag = "MD5";

    /**
     * Lower-case hex MD5 of the UTF-8 text, or "" when it can't be computed.
     */
    public static String get(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return "";
    }
}
