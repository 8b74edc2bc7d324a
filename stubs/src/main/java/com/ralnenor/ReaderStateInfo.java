package com.ralnenor;

/**
 * Stand-in for the walker (A200) reader library's state report: what the reader says it did.
 */
public class ReaderStateInfo {

    private final String description;

    public ReaderStateInfo(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
