/*
 * Sends messages to the Android log at verbose, debug and info level under one tag.
 */
package com.ralnenor.util;

import android.util.Log;

/**
 * The library's log.
 */
public class Logging {

    /**
     * CardFlightReaderManagerTest reads back log lines by this tag.
     */
    private static final String TAG = "ralnenor";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
