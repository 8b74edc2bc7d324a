package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's device-status values.
 */
public enum DeviceStatus {
    MPIRestarting("The reader's MPI is restarting; the link drops and comes back");

    private final String description;

    DeviceStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
