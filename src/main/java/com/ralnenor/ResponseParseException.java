package com.ralnenor;

/**
 * Exception thrown when there is an error parsing a response
 */
public class ResponseParseException extends Exception {
    /**
     * This is a checked exception, so parse callers must handle it; in ApiClient it is routed to
     * onException.
     */
    public ResponseParseException(String errorMessage) {
        super(errorMessage);
    }
}
