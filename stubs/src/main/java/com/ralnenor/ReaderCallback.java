package com.ralnenor;

/**
 * Stand-in for the shuttle reader driver's callback interface: what ShuttleDriver reports to the
 * app's reader class (ShuttleReader). Only the members ShuttleReader implements.
 */
public interface ReaderCallback {
    void onConnected();

    void onDisconnected();

    void onTimeout(String message);

    void onConnectRequest();

    void onSwipeRequest();

    void onReset();

    /** Returns whether the status is acceptable to the app. */
    boolean onStatusMessage(int type, String message);

    void onFailure(int failCode, String message);

    void onCalibrateRequest();

    void onCommandResult(int commandId, byte[] data);

    /** Swipe data; bit 0x04 of the flag marks the encrypted format. */
    void onCardData(byte flag, byte[] data);
}
