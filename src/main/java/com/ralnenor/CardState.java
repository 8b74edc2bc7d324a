/*
 * Lists the positions the controller tracks a physical card through, from inserted to removed.
 */
package com.ralnenor;

/**
 * Where the physical card is, as the Bluetooth controller tracks it.
 */
public enum CardState {
    UNKNOWN,
    INSERTED,
    WAITING_FOR_REMOVAL,
    REMOVED,
    TAPPED
}
