package com.ralnenor.models;

import org.json.JSONObject;

/**
 * A charge made by the payments API, built from its JSON.
 */
public class Charge {

    private final String token;
    private final String status;
    private final String amount;

    public Charge(JSONObject json) {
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

    @Override
    public String toString() {
        return "Charge{" + token + ", " + status + ", " + amount + "}";
    }
}
