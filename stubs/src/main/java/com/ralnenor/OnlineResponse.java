package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's response message: the raw bytes a reader sent,
 * with the status word it stands for (9000 when the reader sent data, 6F00 when it sent none).
 */
public class OnlineResponse {

    private final byte[] bytes;

    private OnlineResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    public static OnlineResponse fromBytes(byte[] bytes) {
        return new OnlineResponse(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isSuccess() {
        return bytes != null && bytes.length > 0;
    }

    public int getSw() {
        return isSuccess() ? 0x9000 : 0x6F00;
    }
}
