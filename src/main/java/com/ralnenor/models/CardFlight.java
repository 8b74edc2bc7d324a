/*
 * Holds process-wide settings in one eagerly created instance: the tokens an app sets, a check
 * that both are present, and which reader types take chip cards.
 */
package com.ralnenor.models;

/**
 * The library's settings: the API credentials the app sets, and which readers take EMV cards.
 */
public class CardFlight {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final CardFlight instance = new CardFlight();

    private String apiToken;
    private String accountToken;

    public static CardFlight getInstance() {
        return instance;
    }

    /** Sets the API token (sent as "key") and the account token used for charges. */
    public void setTokens(String apiToken, String accountToken) {
        this.apiToken = apiToken;
        this.accountToken = accountToken;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getAccountToken() {
        return accountToken;
    }

    /** Returns null when both tokens are set, else the error to report. */
    public CardFlightError ValidateApiAccess() {
        if (apiToken == null || apiToken.isEmpty() || accountToken == null || accountToken.isEmpty()) {
            // Empty and null tokens fail alike, and the error carries code 502.
            return new CardFlightError("The API token and the account token must be set", 502);
        }
        return null;
    }

    /** The walker (A200) and the Bluetooth readers take chip cards. */
    public boolean readerIsEmvEnabled(ReaderType readerType) {
        // Any other type, including null, gives false.
        return readerType == ReaderType.A200_READER || readerType == ReaderType.B500_READER || readerType == ReaderType.B550_READER;
    }
}
