/*
 * Gives the model classes a sendRequest name for ApiResourceBase.postRequest, and inherits the
 * root URL and the option readers along with it.
 */
package com.ralnenor.models;

import com.ralnenor.ApiResourceBase;
import com.ralnenor.interfaces.CardFlightRequestHandler;

import org.json.JSONObject;

/**
 * The payments API as the models and helpers reach it; the root URL is ApiResourceBase's.
 */
public class APIResource extends ApiResourceBase {

    /** POSTs json to url, as ApiResourceBase.postRequest. */
    public static void sendRequest(String url, JSONObject json, CardFlightRequestHandler handler) {
        postRequest(url, json, handler);
    }
}
