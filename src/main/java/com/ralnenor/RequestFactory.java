/*
 * Builds OkHttp requests for ApiClient. get, post and put share one builder that sets the URL and,
 * when a token is given, a bearer Authorization header. The two methods with bodies send the JSON
 * object's text as UTF-8 JSON.
 */
package com.ralnenor;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Builds ApiClient's requests: a URL, an optional bearer token and a JSON body.
 */
public class RequestFactory {

    /**
     * Parsed once for all requests; the charset makes OkHttp encode the body text as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Request get(HttpUrl url, String bearerToken) {
        return builder(url, bearerToken).get().build();
    }

    public static Request post(HttpUrl url, String bearerToken, JSONObject body) {
        // A null body throws NullPointerException here; toString gives the compact JSON text.
        return builder(url, bearerToken).post(RequestBody.create(JSON, body.toString())).build();
    }

    public static Request put(HttpUrl url, String bearerToken, JSONObject body) {
        return builder(url, bearerToken).put(RequestBody.create(JSON, body.toString())).build();
    }

    /** A null token sends no Authorization header. */
    private static Request.Builder builder(HttpUrl url, String bearerToken) {
        Request.Builder builder = new Request.Builder().url(url);
        if (bearerToken != null) {
            // header replaces any earlier Authorization value rather than adding a second one.
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        return builder;
    }
}
