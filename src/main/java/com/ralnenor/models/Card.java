/*
 * Carries what a reader got from a card. The parsed fields are fixed at construction, while the
 * reader's encrypted or raw track data is added later together with the reader type.
 * getFirstSixFrom and getLastFourFrom derive the first6 and last4 values from a PAN.
 */
package com.ralnenor.models;

import com.ralnenor.util.CardType;

import java.util.Arrays;

/**
 * A card read by swipe, dip or tap.
 */
public class Card {

    private final String cardNumber;
    /**
     * Integer rather than int, so a field the read did not provide can be null.
     */
    private final Integer expirationMonth;
    private final Integer expirationYear;
    private final String cvv;
    private final String cardholderName;
    private final String first6;
    private final String last4;
    private final CardType cardType;
    private final boolean fallback;

    /**
     * Set by whichever of setEncryptedData and setRawData ran last.
     */
    private ReaderType readerType;
    private String encryptedData;
    private byte[] rawData;

    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String cardholderName,
                String first6, String last4, CardType cardType, boolean fallback) {
        this.cardNumber = cardNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;
        this.cardholderName = cardholderName;
        this.first6 = first6;
        this.last4 = last4;
        this.cardType = cardType;
        this.fallback = fallback;
    }

    /** The first six characters of a PAN (all of it when shorter). */
    public static String getFirstSixFrom(String pan) {
        // Example: "1234567890" gives "123456"; a null PAN throws NullPointerException.
        return pan.length() > 6 ? pan.substring(0, 6) : pan;
    }

    /** The last four characters of a PAN (all of it when shorter). */
    public static String getLastFourFrom(String pan) {
        // Example: "1234567890" gives "7890", and a three-character PAN comes back whole.
        return pan.length() > 4 ? pan.substring(pan.length() - 4) : pan;
    }

    /** Stores the reader's encrypted track data. */
    public void setEncryptedData(ReaderType readerType, String encryptedData) {
        this.readerType = readerType;
        this.encryptedData = encryptedData;
    }

    /** Stores a copy of the reader's raw track bytes. */
    public void setRawData(ReaderType readerType, byte[] rawData) {
        this.readerType = readerType;
        // Copied so that later changes to the caller's array do not reach the card; a null array
        // stays null.
        this.rawData = rawData == null ? null : Arrays.copyOf(rawData, rawData.length);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getFirst6() {
        return first6;
    }

    public String getLast4() {
        return last4;
    }

    public CardType getCardType() {
        return cardType;
    }

    public boolean isFallback() {
        return fallback;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public byte[] getRawData() {
        // Returns the stored array itself, so a change made by the caller changes the card's data.
        return rawData;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and the reader type is left out until one of the data
        // setters sets it.
        return "Card{" + cardNumber + ", " + expirationMonth + "/" + expirationYear + ", " + cardholderName
                + ", " + first6 + "..." + last4 + ", " + (cardType == null ? null : cardType.getName())
                + (fallback ? ", fallback" : "") + (readerType == null ? "" : ", " + readerType) + "}";
    }
}
