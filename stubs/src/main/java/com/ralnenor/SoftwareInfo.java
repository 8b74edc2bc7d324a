/*
 * Holds a reader's firmware version and serial number, which are set once by the package-private
 * constructor and read back through the getters.
 */
package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's software information of a reader.
 */
public class SoftwareInfo {

    private final String firmwareVersion;
    private final String serialNumber;

    SoftwareInfo(String firmwareVersion, String serialNumber) {
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SoftwareInfo{firmware=" + firmwareVersion + ", serial=" + serialNumber + "}";
    }
}
