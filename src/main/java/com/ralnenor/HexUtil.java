/*
 * Converts between bytes and hex text for TLV tags and values, and packs decimal digit strings
 * into BCD.
 */
package com.ralnenor;

/**
 * Hex and BCD conversions.
 */
public class HexUtil {

    /**
     * The table is indexed by a nibble from 0 to 15, so each byte yields two characters.
     */
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Packs a string of decimal digits two to a byte: "251231" gives 25 12 31. */
    public static byte[] packBcd(String digits) {
        // Decimal digits read as hex are their own BCD nibbles.
        return decode(digits.length() % 2 != 0 ? "0" + digits : digits);
    }

    /**
     * Widens a byte without sign extension: (byte) 0x9F gives 159, not -97.
     */
    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /** Upper-case hex of a number, in whole bytes: 0x9F02 gives "9F02". */
    public static String toHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        // Pads to an even length so each byte shows two digits: 0x5 gives "5" and becomes "05",
        // while 0x82 stays "82".
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /** Lower-case hex of bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits that a negative byte brings, so 0x9F
            // gives "9f".
            hex.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return hex.toString();
    }

    /** Hex text (either case) to bytes. */
    public static byte[] decode(String hex) {
        // Each pair of characters makes one byte, and an odd final character is left out: "abc"
        // gives the single byte ab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
