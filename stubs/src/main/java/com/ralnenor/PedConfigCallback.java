package com.ralnenor;

import java.util.HashMap;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for the PED-configuration query.
 */
public interface PedConfigCallback {
    void onSuccess(HashMap<String, String> pedConfig);

    void onFailure();
}
