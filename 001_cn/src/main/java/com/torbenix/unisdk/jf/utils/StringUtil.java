/*
 * Two stateless byte helpers; neither changes its input array.
 */
package com.torbenix.unisdk.jf.utils;

public class StringUtil {
    /** "0aff" gives {0x0a, 0xff}; text that is no even run of hex digits gives no bytes. */
    public static byte[] fromHexString(String hex) {
        // Odd length is rejected up front, as with "abc"; null gives an empty array too, and ""
        // yields one through the normal path.
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                // parseInt accepts either case, so "FF" and "ff" both give 0xff, which the cast
                // stores as byte -1.
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return bytes;
    }

    /** Each byte with all its bits inverted. */
    public static byte[] reverseBit(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // For example, 0x0f gives 0xf0; inverting twice returns the input. Null data throws.
            result[i] = (byte) ~data[i];
        }
        return result;
    }
}
