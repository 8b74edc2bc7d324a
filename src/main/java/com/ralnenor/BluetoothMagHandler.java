/*
 * Turns Bluetooth magnetic-reader connection events into calls on a CardFlightDeviceHandler. A
 * failed connection and a reader that cannot be found are each reported as not connected. They
 * differ only in the error passed: BLUETOOTH_READER_CONNECTION_FAILED or
 * BLUETOOTH_READER_NOT_FOUND.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.util.Logging;

public class BluetoothMagHandler implements BluetoothMagReader.Listener {

    private final String tag = "[" + this.getClass().getSimpleName() + "] - ";
    private CardFlightDeviceHandler deviceHandler;

    /**
     * The handler passed here receives every later event; the constructor only logs whether it was
     * null before storing it.
     */
    public BluetoothMagHandler(CardFlightDeviceHandler newDeviceHandler) {
        Logging.debug(tag + "new BTMagHandler with " + (newDeviceHandler == null ? "null" : "valid") + " device handler");
        deviceHandler = newDeviceHandler;
    }

    @Override
    public void onConnectionFailed() {
        Logging.debug(tag + "connectionFailed");
        this.deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_CONNECTION_FAILED);
    }

    @Override
    public void onReaderNotFound() {
        Logging.debug(tag + "readerNotFound");
        this.deviceHandler.readerIsConnected(false, CardFlightError.BLUETOOTH_READER_NOT_FOUND);
    }
}
