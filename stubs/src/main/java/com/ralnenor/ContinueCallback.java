package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for continuing a transaction with the host's answer: the reader's TLV response.
 */
public interface ContinueCallback {
    void onSuccess(byte[] responseBytes);

    void onFailure();
}
