package com.obvadex.sixbrowser.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks) for CipherUtils.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks in the input are ignored; an invalid string throws IllegalArgumentException.
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
