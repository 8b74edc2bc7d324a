/*
 * Holds a charge read from a payments API answer and voids charges. voidCharge posts the API key
 * and a reason, then either turns a successful answer into a new Charge for the payment handler or
 * passes the request's error to it.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A charge made by the payments API, built from its JSON.
 */
public class Charge {

    private final String token;
    private final String status;
    private final String amount;

    public Charge(JSONObject json) {
        // optString with a null fallback leaves a field null when the answer lacks that key, so
        // callers must handle a null token, status or amount.
        token = json.optString("token", null);
        status = json.optString("status", null);
        amount = json.optString("amount", null);
    }

    public String getToken() {
        return token;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * POSTs to <root>/charges/<token>/void with the API key and the reason (null, or the hex TLV
     * of a decline), and reports the voided charge or the error.
     */
    public static void voidCharge(String token, String reason, final CardFlightPaymentHandler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", CardFlight.getInstance().getApiToken());
            // With a null reason, org.json's put drops the key, so the body then carries only the
            // API key.
            json.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIResource.sendRequest(APIResource.getRootApiUrl() + "/charges/" + token + "/void", json, new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                // The voided charge is built from the whole answer body, so its status is whatever
                // the server returned.
                handler.transactionSuccessful(new Charge(response));
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject response) {
                handler.transactionFailed(error);
            }
        });
    }

    @Override
    public String toString() {
        // BluetoothReaderTest's expected results, such as Charge{ch_1, approved, 30.00}, use
        // exactly this form.
        return "Charge{" + token + ", " + status + ", " + amount + "}";
    }
}
