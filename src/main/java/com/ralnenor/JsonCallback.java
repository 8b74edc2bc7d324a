package com.ralnenor;

import org.json.JSONObject;

/**
 * The outcome of an ApiClient request.
 */
public interface JsonCallback {
    /** The parsed body of a 2xx response, or the download result. */
    void onSuccess(JSONObject response);

    /** The parsed body of a non-2xx response. */
    void onFailure(JSONObject response);

    /** A transport failure or a body that is not JSON. */
    void onException(Exception exception);
}
