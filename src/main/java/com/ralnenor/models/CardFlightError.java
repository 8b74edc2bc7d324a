/*
 * Defines the errors the library hands to its callbacks. Each error is a fixed message with a
 * numeric code, and the shared constants are grouped by hundreds: 1xx for the reader device, 2xx
 * for swipes, 3xx for chip transactions, 4xx for Bluetooth links and 5xx for the server and
 * charges. Instances never change after construction. equals is not overridden, so two errors are
 * equal only when they are the same object.
 */
package com.ralnenor.models;

/**
 * An error reported by the library: a message and a numeric code. The constants are shared
 * instances, so callers may compare them by identity.
 */
public class CardFlightError {

    public static final CardFlightError DEVICE_TIMEOUT = new CardFlightError("The reader did not answer in time", 100);
    public static final CardFlightError READER_BUSY = new CardFlightError("The reader is busy", 101);
    public static final CardFlightError DEVICE_NOT_SUPPORTED = new CardFlightError("No supported reader was found on this device", 102);
    public static final CardFlightError SWIPE_ERROR = new CardFlightError("The swipe could not be read", 200);
    public static final CardFlightError SWIPE_TIMEOUT = new CardFlightError("No card was swiped in time", 201);
    public static final CardFlightError EMV_READER_NOT_CONNECTED = new CardFlightError("No EMV reader is connected", 300);
    public static final CardFlightError DIP_NOT_SUPPORTED = new CardFlightError("This reader does not accept chip cards", 301);
    public static final CardFlightError DECLINED = new CardFlightError("The transaction was declined", 302);
    public static final CardFlightError BLUETOOTH_READER_NOT_FOUND = new CardFlightError("The Bluetooth reader was not found", 400);
    public static final CardFlightError BLUETOOTH_READER_CONNECTION_FAILED = new CardFlightError("The connection to the Bluetooth reader failed", 401);
    public static final CardFlightError BAD_RESPONSE_FROM_SERVER = new CardFlightError("Bad response from the server", 500);
    public static final CardFlightError CHARGE_TOKEN_MISSING = new CardFlightError("No charge token is stored for this transaction", 501);

    private final String message;
    private final int code;

    /**
     * Stores both values as given, with no check on the code's range or on a null message.
     */
    public CardFlightError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Gives the form the tests match: code 302 with message "Card removed" prints as
        // CardFlightError{302: Card removed}.
        return "CardFlightError{" + code + ": " + message + "}";
    }
}
