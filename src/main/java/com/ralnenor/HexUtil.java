package com.ralnenor;

/**
 * Hex and BCD conversions.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Packs a string of decimal digits two to a byte: "251231" gives 25 12 31. */
    public static byte[] packBcd(String digits) {
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) ((Character.digit(digits.charAt(2 * i), 10) << 4) | Character.digit(digits.charAt(2 * i + 1), 10));
        }
        return bcd;
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /** Upper-case hex of a number, in whole bytes: 0x9F02 gives "9F02". */
    public static String toHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /** Lower-case hex of bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return hex.toString();
    }

    /** Hex text (either case) to bytes. */
    public static byte[] decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
