package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's handler of a session's answers to its session commands.
 */
public interface ResponseHandler {
    void onSuccess(OnlineResponse onlineResponse);
}
