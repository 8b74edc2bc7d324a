package com.ralnenor;

import java.io.Serializable;

/**
 * Track 2 data containing all meaningful elements such as PAN (Primary Account Number),
 * card expiration date, and service code.
 */
public class Track2Data implements Serializable {

    /**
     * All fields are null until set.
     */
    private String pan;
    private String expirationDate;
    private ServiceCode serviceCode;
    private byte[] discretionaryData;

    /**
     * Returns the Primary Account Number - the card number.
     *
     * @return PAN of the card
     */
    public String getPan() {
        return pan;
    }

    /**
     * Sets the Primary Account Number - the credit card number.
     *
     * @param pan card number
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * Returns the card expiration date.
     *
     * @return the card's expiration date
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Sets the card expiration date.
     *
     * @param expirationDate the card's expiration date
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Sets the card's service code.
     *
     * @param serviceCode the card's {@link ServiceCode}
     */
    public void setServiceCode(ServiceCode serviceCode) {
        this.serviceCode = serviceCode;
    }

    /**
     * Sets the card's discretionary data.
     *
     * @param discretionaryData the card's discretionary data
     */
    public void setDiscretionaryData(byte[] discretionaryData) {
        // The array is stored as given, so later changes by the caller show through here.
        this.discretionaryData = discretionaryData;
    }

    @Override
    public String toString() {
        // The text includes the PAN as stored, but leaves out the discretionary data.
        return "Track2Data{" +
                "PAN='" + pan + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", serviceCode=" + serviceCode +
                '}';
    }
}
