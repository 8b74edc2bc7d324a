package com.ralnenor;

/**
 * Stand-in for the shuttle reader driver's profile: the audio settings that make a shuttle work on
 * one phone model, as the payments server hands them out (the text of the server's "profile").
 */
public class ReaderProfile {

    private final String settings;

    public ReaderProfile(String settings) {
        this.settings = settings;
    }

    public String getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "ReaderProfile{" + settings + "}";
    }
}
