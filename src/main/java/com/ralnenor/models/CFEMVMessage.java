/*
 * Pairs each cardholder prompt or result with the text shown for it on the reader, which
 * getMessage reads back.
 */
package com.ralnenor.models;

/**
 * Messages shown to the cardholder on the reader and passed to the app.
 */
public enum CFEMVMessage {
    TAP_DIP_OR_SWIPE("Tap, insert or swipe card"),
    DIP_OR_SWIPE("Insert or swipe card"),
    USE_MAG_READER("Please swipe card"),
    USE_CHIP_READER("Please insert card"),
    PLEASE_WAIT("Please wait"),
    REMOVE_CARD("Please remove card"),
    PROCESSING("Processing"),
    ICC_CARD_REMOVED("Card removed"),
    APPROVED("Approved"),
    DECLINED("Declined"),
    UNKNOWN("");

    /**
     * Set once per constant by its constructor, so a message's text is the same wherever it is
     * used.
     */
    private final String message;

    CFEMVMessage(String message) {
        this.message = message;
    }

    /** The text shown on the reader display. */
    public String getMessage() {
        return message;
    }
}
