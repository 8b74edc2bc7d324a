package com.ralnenor;

/**
 * Stand-in for the Bluetooth reader driver's source of connection failures: BluetoothManager tells
 * the one registered listener when a reader asked for is not switched on (not found) or no session
 * was registered for the device (connection failed).
 */
public class BluetoothMagReader {

    static Listener listener;

    /** Told when connecting to a Bluetooth reader fails. */
    public interface Listener {
        void onConnectionFailed();

        void onReaderNotFound();
    }

    /** Registers the listener, replacing any earlier one. */
    public static void setListener(Listener newListener) {
        listener = newListener;
    }
}
