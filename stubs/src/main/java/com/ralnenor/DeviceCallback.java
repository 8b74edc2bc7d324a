package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for a command that returns no data.
 */
public interface DeviceCallback {
    void onSuccess();

    void onFailure();
}
