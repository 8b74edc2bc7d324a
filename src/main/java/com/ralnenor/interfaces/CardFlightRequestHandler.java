/*
 * Receives one API request's outcome: the parsed response on success, or an error plus whatever
 * JSON came back.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * The result of one API request; the JSON may be null on failure.
 */
public interface CardFlightRequestHandler {
    void requestSuccessful(JSONObject json);

    void requestFailed(CardFlightError error, JSONObject json);
}
