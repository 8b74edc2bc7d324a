package com.ralnenor;

import java.util.Date;

/**
 * Stand-in for the Bluetooth EMV reader driver's callback for the reader-clock query.
 */
public interface ClockCallback {
    void onSuccess(Date date);

    void onFailure();
}
