/*
 * Lets CardFlightReaderManager push reader status into the controller: first the reader type it
 * settled on, then the connection outcome together with the app handler to tell.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;

/**
 * What CardFlightReaderManager tells the reader controller: the reader type it adopted, and that a
 * reader is ready.
 */
public interface ReaderStatusListener {
    void setReaderType(ReaderType readerType);

    /** A reader finished connecting; the outcome goes to the given device handler. */
    void notifyReaderConnected(boolean connected, CardFlightError error, CardFlightDeviceHandler deviceHandler);
}
