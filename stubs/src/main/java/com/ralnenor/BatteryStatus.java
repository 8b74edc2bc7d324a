package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's battery-status event.
 */
public class BatteryStatus {

    private final int level;

    BatteryStatus(int level) {
        this.level = level;
    }

    /** The level in percent. */
    public int getLevel() {
        return level;
    }
}
