/*
 * Writes ApiClient's HTTP lines to the Android log under one tag, each prefixed with its category.
 * log writes at verbose level for full traffic, and info writes summaries.
 */
package com.ralnenor;

import android.util.Log;

/**
 * The log of ApiClient's HTTP traffic, by category.
 */
public class Logger {

    private static final String TAG = "ralnenor.http";

    /** The category of a logged line: an outgoing request or what came back. */
    public enum Level {
        REQUEST,
        RESPONSE
    }

    /** Request URLs and bodies, response bodies and exceptions. */
    public static void log(Level level, String message) {
        // The enum's name is its text, so a request line reads "REQUEST: " followed by the
        // message.
        Log.v(TAG, level + ": " + message);
    }

    /** The response summary. */
    public static void info(Level level, String message) {
        Log.i(TAG, level + ": " + message);
    }
}
