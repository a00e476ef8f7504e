package com.dallenia.p2m.plugin.rule_bluetooth.bytes;

import java.nio.ByteBuffer;

/**
 * Byte-array helpers for parsing iBeacon advertising data. Multi-byte reads are big-endian.
 */
public class ByteUtils {

    private static final String HEX_STRING = "0123456789ABCDEF";
    private static final char[] HEX_CHARS = HEX_STRING.toCharArray();

    /**
     * Formats the bytes of the array as a bracketed, comma-separated list of hexadecimal values.
     *
     * @param array
     */
    public static String formatHex(byte[] array) {
        final StringBuffer result = new StringBuffer();
        boolean firstTime = true;
        result.append('[');

        for (final byte b : array) {
            if (!firstTime) {
                result.append(", ");
            }

            // The byte is widened to a sign-extended int, and masking before the shift keeps the
            // index in 0..15. For example, (byte) 0xAB gives "AB".
            result.append(HEX_STRING.charAt((b & 0xF0) >> 4));
            result.append(HEX_STRING.charAt((b & 0x0F)));
            firstTime = false;
        }

        result.append(']');
        return result.toString();
    }

    public static String toHex(byte[] bytes) {
        char[] buffer = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0..255 so both nibbles index 0..15. For
            // example, -1 becomes 255 and gives "FF".
            int bt = bytes[i] & 0xFF;
            buffer[2 * i] = HEX_CHARS[bt >>> 4];
            buffer[2 * i + 1] = HEX_CHARS[bt & 0x0F];
        }

        return new String(buffer);
    }

    /**
     * Checks if first array starts with second array.
     *
     * @param array
     * @param prefix
     */
    public static boolean startsWith(byte[] array, byte[] prefix) {
        boolean result = false;
        // A prefix longer than the array never matches, and an empty prefix always matches.
        if (array.length >= prefix.length) {
            result = true;
            for (int i = 0; i < prefix.length; i++) {
                if (array[i] != prefix[i]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first two bytes as an unsigned short using big-endian encoding.
     *
     * @param data
     */
    public static int readUnsignedShort(byte[] data) {
        // Two zero bytes are padded in front so the four-byte read gives 0..65535. For example,
        // {0x01, 0x02} gives 258. The array needs at least two bytes.
        return readInt(new byte[]{0x0, 0x0, data[0], data[1]});
    }

    /**
     * Converts {@code byte} to unsigned {@code int}.
     *
     * @param value
     */
    public static int toUnsigned(byte value) {
        return Integer.valueOf((int) value & 0xFF);
    }

    public static int readInt(byte[] data) {
        // ByteBuffer reads big-endian by default and throws BufferUnderflowException when fewer
        // than four bytes are present.
        return ByteBuffer.wrap(data).getInt();
    }

    public static long readLong(byte[] data) {
        return ByteBuffer.wrap(data).getLong();
    }

    /**
     * Reverts the bytes in the given {@code array}. The array will be modified.
     *
     * @param array
     */
    public static byte[] reverse(byte[] array) {
        int n = array.length;
        // Swaps in place, so the middle byte of an odd-length array stays where it is.
        for (int i = 0; i < n / 2; i++) {
            byte b = array[i];
            array[i] = array[n - 1 - i];
            array[n - 1 - i] = b;
        }
        return array;
    }
}
