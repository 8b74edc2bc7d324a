/*
 * Groups readers into audio-jack, Bluetooth or unknown families.
 */
package com.ralnenor.models;

/**
 * The family a reader belongs to.
 */
public enum BroadReaderType {
    AUDIOJACK,
    BLUETOOTH,
    UNKNOWN
}
