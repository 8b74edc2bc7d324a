package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's listener for what the reader reports on its own: connection, card and device events.
 */
public interface ReaderEventListener {
    void onConnected();

    void onDisconnected();

    void onReaderActive(boolean active);

    void onKeyPressed(int key);

    void onCardDataReceived(CardData cardData);

    void onDeviceStatus(DeviceStatus deviceStatus, String message);

    void onBatteryStatus(BatteryStatus batteryStatus);

    void onBarcodeScanned(String result);
}
