package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for the software-information query.
 */
public interface SoftwareInfoCallback {
    void onSuccess(SoftwareInfo softwareInfo);

    void onFailure();
}
