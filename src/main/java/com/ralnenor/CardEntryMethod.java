/*
 * Tells whether the current card was dipped, swiped or tapped, with NONE when no method applies.
 */
package com.ralnenor;

/**
 * How the current card was presented to the Bluetooth reader.
 */
public enum CardEntryMethod {
    NONE,
    DIPPED,
    SWIPED,
    TAPPED
}
