package com.ralnenor;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

/**
 * Stand-in for the Bluetooth EMV reader driver's link layer. sendCommand registers a session
 * (event listener and response handler) under a device name; connect(device) opens it with the
 * reader switched on under the device's address (EmvReaderDevice) and tells the listener
 * onConnected. A device with no reader switched on reaches BluetoothMagReader's listener as
 * onReaderNotFound, one with no session registered as onConnectionFailed.
 */
public class BluetoothManager {

    private static final BluetoothManager instance = new BluetoothManager();

    private final HashMap<String, ReaderEventListener> listeners = new HashMap<>();
    private final HashMap<String, ResponseHandler> handlers = new HashMap<>();
    private final Connection connection = () -> EmvReaderDevice.post(() -> {
        EmvReaderDevice reader = EmvReaderDevice.connected();
        if (reader != null) {
            reader.closeSession();
        }
    });

    /** The link to the connected reader. */
    public interface Connection {
        /** Drops the link; the session's listener hears onDisconnected. */
        void disconnect();
    }

    public static BluetoothManager getInstance() {
        return instance;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Registers the session for the named device: its command set, event listener and answer handler. */
    public void sendCommand(SessionCommands commands, String deviceName, ReaderEventListener listener, ResponseHandler handler) {
        listeners.put(deviceName, listener);
        handlers.put(deviceName, handler);
    }

    public void connect(final BluetoothDevice device) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.switchedOn(device.getAddress());
            ReaderEventListener listener = listeners.get(device.getName());
            if (reader == null) {
                if (BluetoothMagReader.listener != null) BluetoothMagReader.listener.onReaderNotFound();
            } else if (listener == null) {
                if (BluetoothMagReader.listener != null) BluetoothMagReader.listener.onConnectionFailed();
            } else {
                reader.openSession(listener, handlers.get(device.getName()));
                listener.onConnected();
            }
        });
    }
}
