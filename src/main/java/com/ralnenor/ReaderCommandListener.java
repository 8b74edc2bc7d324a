/*
 * Lists the calls an app makes on a Bluetooth reader controller to connect, reset and run swipe or
 * EMV transactions.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;

import java.util.HashMap;

/**
 * The commands an app gives a Bluetooth reader controller.
 */
public interface ReaderCommandListener {
    /** Queries the connected reader's battery, clock, software versions and PED configuration. */
    void initialize(CardFlightReaderRequestHandler requestHandler);

    void reset();

    void connectToDevice(BluetoothDevice device);

    void disconnect();

    /** Starts an EMV transaction for an amount in cents, with its options ("amount", "metadata", ...). */
    void startTransaction(int amount, HashMap<String, Object> metadata);

    /**
     * Takes no amount or options, unlike startTransaction.
     */
    void startSwipeTransaction();

    void stopTransaction();

    /** true sends the card's data online; false aborts the reader's actions. */
    void setReadyForProcessing(boolean isReady);
}
