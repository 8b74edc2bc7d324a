/*
 * Reports auto-configuration progress as an int, then either finished or failed.
 */
package com.ralnenor.interfaces;

/**
 * Progress of a reader's auto-configuration.
 */
public interface CardFlightAutoConfigHandler {
    void autoConfigProgressUpdate(int progress);

    void autoConfigFinished();

    void autoConfigFailed();
}
