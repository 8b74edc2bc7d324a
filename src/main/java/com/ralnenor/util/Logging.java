package com.ralnenor.util;

import android.util.Log;

/**
 * The library's log.
 */
public class Logging {

    private static final String TAG = "ralnenor";

    /** State changes. */
    public static void a(String message) {
        Log.v(TAG, message);
    }

    /** Reader callbacks and backend traces. */
    public static void c(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
