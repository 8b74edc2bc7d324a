package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's transaction types, with their EMV code (tag 9C).
 */
public enum TransactionType {
    Purchase((byte) 0x00);

    final byte code;

    TransactionType(byte code) {
        this.code = code;
    }
}
