package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's session command set: a command goes to the reader
 * of the open session, which answers through the session's ResponseHandler.
 */
public class SessionCommands {

    private static final SessionCommands instance = new SessionCommands();

    public static SessionCommands getInstance() {
        return instance;
    }

    /** Switches the reader's own card reading on or off; the reader confirms the new setting. */
    public void setCardReadingEnabled(final boolean enabled) {
        EmvReaderDevice.post(() -> {
            EmvReaderDevice reader = EmvReaderDevice.connected();
            if (reader != null && reader.sessionHandler != null) {
                reader.sessionHandler.onSuccess(OnlineResponse.fromBytes(("card reading " + (enabled ? "on" : "off")).getBytes()));
            }
        });
    }
}
