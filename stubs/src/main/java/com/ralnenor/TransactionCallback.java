package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for starting a contact or contactless transaction: the reader's TLV response.
 */
public interface TransactionCallback {
    void onSuccess(byte[] responseBytes);

    void onFailure();
}
