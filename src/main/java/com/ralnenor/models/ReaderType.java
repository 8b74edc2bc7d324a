/*
 * Lists the reader models, each tied to its connection family and to the lowercase name the
 * backend expects for it; UNKNOWN means no reader has been identified.
 */
package com.ralnenor.models;

/**
 * The reader models. SHUTTLE, A100 (rambler) and A200 (walker) plug into the audio jack; B500 and
 * B550 connect over Bluetooth.
 */
public enum ReaderType {
    /**
     * toString gives the constant's name, not the backend name, and the tests' expected strings
     * such as setReaderType(A200_READER) use those names.
     */
    UNKNOWN(BroadReaderType.UNKNOWN, "unknown"),
    SHUTTLE_READER(BroadReaderType.AUDIOJACK, "shuttle"),
    A100_READER(BroadReaderType.AUDIOJACK, "a100"),
    A200_READER(BroadReaderType.AUDIOJACK, "a200"),
    B500_READER(BroadReaderType.BLUETOOTH, "b500"),
    B550_READER(BroadReaderType.BLUETOOTH, "b550");

    private final BroadReaderType broadReaderType;
    private final String backendEnumeration;

    ReaderType(BroadReaderType broadReaderType, String backendEnumeration) {
        this.broadReaderType = broadReaderType;
        this.backendEnumeration = backendEnumeration;
    }

    public BroadReaderType getBroadReaderType() {
        return broadReaderType;
    }

    /** The reader_type value sent with a charge. */
    public String getBackendEnumeration() {
        return backendEnumeration;
    }
}
