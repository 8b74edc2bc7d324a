/*
 * Turns the "amount" option into a BigDecimal with exactly two decimals, rounding half up: 12.345
 * becomes 12.35 and 7 becomes 7.00.
 */
package com.ralnenor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * The charge amount sent to the payments API.
 */
public class AmountFormatter {

    /** The options' "amount" (a number or its text, e.g. 12.5) with two decimals: 12.50. */
    public static BigDecimal format(HashMap transactionOptions) {
        // String.valueOf lets a Number or its text through alike; a missing amount becomes the
        // text "null", and BigDecimal then throws NumberFormatException.
        return new BigDecimal(String.valueOf(transactionOptions.get("amount"))).setScale(2, RoundingMode.HALF_UP);
    }
}
