/*
 * Collects three reader facts that are set in any order and hands them over together. Each setter
 * stores its value and adds its bit to a mask. When all three bits are present, the mask is
 * cleared and the listener is called.
 */
package com.ralnenor;

import java.util.HashMap;

/**
 * The connected reader's firmware version, serial number and PED configuration. Its listener is
 * told each time all three have been set, so once per initialisation of the reader.
 */
public class Versions {

    /** Told when firmware version, serial number and PED configuration are all set. */
    public interface Listener {
        void onVersionsSet(Versions versions);
    }

    /**
     * Distinct bits, so the three combine to 7 and each subset has its own mask.
     */
    private static final int FIRMWARE_VERSION = 1;
    private static final int SERIAL_NUMBER = 2;
    private static final int PED_CONFIG = 4;

    private final Listener listener;
    private String firmwareVersion;
    private String serialNumber;
    private HashMap<String, String> pedConfig;
    /**
     * Holds the bits set since the last report; setting the same part twice adds nothing.
     */
    private int setSinceReport;

    public Versions(Listener listener) {
        this.listener = listener;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        markSet(FIRMWARE_VERSION);
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        markSet(SERIAL_NUMBER);
    }

    public void setPedConfig(HashMap<String, String> pedConfig) {
        this.pedConfig = pedConfig;
        markSet(PED_CONFIG);
    }

    private void markSet(int part) {
        setSinceReport |= part;
        if (setSinceReport == (FIRMWARE_VERSION | SERIAL_NUMBER | PED_CONFIG)) {
            // The mask is cleared before the callback, so the next report needs all three parts
            // set again, and a setter called from inside the listener starts a new round.
            setSinceReport = 0;
            listener.onVersionsSet(this);
        }
    }
}
