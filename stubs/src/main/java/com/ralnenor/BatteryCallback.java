package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for the battery query: its status and its level in percent.
 */
public interface BatteryCallback {
    void onSuccess(int status, int level);

    void onFailure();
}
