package com.ralnenor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Bluetooth EMV reader driver's command API. Each command runs on the main looper
 * against the reader of the open session (EmvReaderDevice) and answers through its callback there,
 * computed from the reader's state; without a connected reader every command fails. The listener
 * set here gets the reader's card and device events.
 */
public class DeviceManager {

    private static final DeviceManager instance = new DeviceManager();

    ReaderEventListener listener;

    public static DeviceManager getInstance() {
        return instance;
    }

    public void setListener(ReaderEventListener listener) {
        this.listener = listener;
    }

    /** Starts a contact transaction with the chip in the slot; fails without an EMV-ready chip. */
    public void startTransaction(final TransactionType type, final int amount, final int currencyCode, final TransactionCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            byte[] response = reader == null ? null : reader.startContact(type, amount, currencyCode);
            if (response == null) callback.onFailure(); else callback.onSuccess(response);
        });
    }

    /** Starts a contactless transaction; the reader answers when a card is tapped. */
    public void startContactlessTransaction(final TransactionType type, final int amount, final int currencyCode, final TransactionCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null) callback.onFailure(); else reader.startContactless(type, amount, currencyCode, callback);
        });
    }

    /** Hands the host's answer to the waiting transaction; the reader approves or declines. */
    public void continueTransaction(final List<TlvElement> hostTlvs, final ContinueCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            byte[] response = reader == null ? null : reader.complete(hostTlvs);
            if (response == null) callback.onFailure(); else callback.onSuccess(response);
        });
    }

    public void abortActions(DeviceCallback callback) {
        command(callback, reader -> reader.abort());
    }

    /** Turns the reporting of card events on or off. */
    public void checkCardStatus(final boolean enabled, DeviceCallback callback) {
        command(callback, reader -> reader.checkingCardStatus = enabled);
    }

    public void getBatteryStatus(final BatteryCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null) callback.onFailure(); else callback.onSuccess(reader.batteryLevel <= 20 ? 1 : 0, reader.batteryLevel);
        });
    }

    public void getSystemClock(final ClockCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null) callback.onFailure(); else callback.onSuccess(reader.now());
        });
    }

    public void setSystemClock(final Date date, DeviceCallback callback) {
        command(callback, reader -> reader.clockOffset = date.getTime() - System.currentTimeMillis());
    }

    public void getSoftwareInfo(final SoftwareInfoCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null) callback.onFailure(); else callback.onSuccess(new SoftwareInfo(reader.firmwareVersion, reader.serialNumber));
        });
    }

    /** Fails when the reader has no PED configuration. */
    public void getPedConfig(final PedConfigCallback callback) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null || reader.pedConfig == null) callback.onFailure(); else callback.onSuccess(new HashMap<>(reader.pedConfig));
        });
    }

    /** Restarts the reader: a waiting transaction ends and the display clears; the link stays. */
    public void hardReset(DeviceCallback callback) {
        command(callback, reader -> {
            reader.abort();
            reader.display = null;
        });
    }

    public void showMessage(final String text, DeviceCallback callback) {
        command(callback, reader -> reader.display = text);
    }

    private interface Action {
        void apply(EmvReaderDevice reader);
    }

    private static void command(final DeviceCallback callback, final Action action) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader == null) {
                callback.onFailure();
            } else {
                action.apply(reader);
                callback.onSuccess();
            }
        });
    }
}
