/*
 * Maps a card number's leading digits to a brand with a display name. Visa is decided by the first
 * digit alone, and every other brand by the first two digits read as a number.
 */
package com.ralnenor.util;

/**
 * Card brands, told apart by the PAN's leading digits.
 */
public enum CardType {
    VISA("Visa"),
    MASTERCARD("MasterCard"),
    AMERICAN_EXPRESS("American Express"),
    DISCOVER("Discover"),
    DINERS_CLUB("Diners Club"),
    JCB("JCB"),
    UNKNOWN_CARD("Unknown");

    private final String name;

    CardType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The brand of a PAN, or of its first digits; any length, "" included. */
    public static CardType fromFirstTwo(String digits) {
        if (digits == null || digits.isEmpty()) {
            return UNKNOWN_CARD;
        }
        // This check comes before the length test, so a lone "4" is already Visa.
        if (digits.charAt(0) == '4') {
            return VISA;
        }
        // Guards parseInt: a single digit other than 4, or a non-digit in either of the first two
        // places, gives UNKNOWN_CARD instead of an exception.
        if (digits.length() < 2 || !Character.isDigit(digits.charAt(0)) || !Character.isDigit(digits.charAt(1))) {
            return UNKNOWN_CARD;
        }
        int firstTwo = Integer.parseInt(digits.substring(0, 2));
        // Example: "5555555555554444" gives 55 and "2223" gives 22, and both are MasterCard.
        if ((firstTwo >= 51 && firstTwo <= 55) || (firstTwo >= 22 && firstTwo <= 27)) {
            return MASTERCARD;
        }
        if (firstTwo == 34 || firstTwo == 37) {
            return AMERICAN_EXPRESS;
        }
        if (firstTwo == 60 || firstTwo == 64 || firstTwo == 65) {
            return DISCOVER;
        }
        if (firstTwo == 30 || firstTwo == 36 || firstTwo == 38) {
            return DINERS_CLUB;
        }
        if (firstTwo == 35) {
            return JCB;
        }
        return UNKNOWN_CARD;
    }
}
