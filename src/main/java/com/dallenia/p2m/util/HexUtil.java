/*
 * Turns a byte array into hex text, two digits per byte in the chosen case.
 */
package com.dallenia.p2m.util;

public final class HexUtil {

    private static final char[] LOWER = "0123456789abcdef".toCharArray();

    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Two hex digits a byte, upper case when upperCase is set.
     */
    public static String bytesToHexString(byte[] bytes, boolean upperCase) {
        char[] digits = upperCase ? UPPER : LOWER;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0x0f masks undo sign extension: the byte 0xA7 (-89) gives (b >> 4) & 0x0f = 10
            // and b & 0x0f = 7, so "a7".
            sb.append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
        }
        return sb.toString();
    }
}
