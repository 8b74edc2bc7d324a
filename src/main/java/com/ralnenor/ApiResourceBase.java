/*
 * Gives the API classes one way to reach the server: getRootApiUrl supplies the base that a caller
 * joins with a path, and postRequest sends JSON through an ApiClient. postRequest turns the
 * client's three callback outcomes into the two CardFlightRequestHandler calls. The extract
 * helpers pull single options out of the untyped transactionOptions map that a caller passes in.
 * All members are static, so the only shared input is the system property, which is read on each
 * call.
 */
package com.ralnenor;

import android.os.Looper;

import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CardFlightError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the objects that talk to the payments API: its root URL, a POST helper, and readers of
 * the values a caller put in transactionOptions.
 */
public class ApiResourceBase {

    /**
     * The API root, without a trailing slash: the system property ralnenor.api.url, else
     * http://localhost:8080.
     */
    public static String getRootApiUrl() {
        // The property is read on every call, so setting it at runtime takes effect for the next
        // request.
        return System.getProperty("ralnenor.api.url", "http://localhost:8080");
    }

    /**
     * POSTs json to url. The handler is called on the calling thread's looper when it has one (the
     * main thread in an app), else on the HTTP thread. A non-2xx answer fails with the body's
     * "message"; a transport failure or an answer that is not JSON fails with
     * BAD_RESPONSE_FROM_SERVER and no body.
     */
    public static void postRequest(String url, JSONObject json, final CardFlightRequestHandler handler) {
        ApiClient client = new ApiClient();
        // The looper is captured here on the caller's thread, because the callbacks run later on
        // another thread, where myLooper would give a different answer.
        client.setLooper(Looper.myLooper());
        client.post(url, null, null, json, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handler.requestSuccessful(response);
            }

            @Override
            public void onFailure(JSONObject response) {
                // The server's "message" replaces the generic text, but the code stays
                // BAD_RESPONSE_FROM_SERVER's, so two failing statuses differ only in their
                // message.
                String message = response.optString("message", CardFlightError.BAD_RESPONSE_FROM_SERVER.getMessage());
                handler.requestFailed(new CardFlightError(message, CardFlightError.BAD_RESPONSE_FROM_SERVER.getCode()), response);
            }

            @Override
            public void onException(Exception exception) {
                handler.requestFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER, null);
            }
        });
    }

    public static String extractDescription(HashMap transactionOptions) {
        return extract(transactionOptions, "description");
    }

    public static String extractCurrency(HashMap transactionOptions) {
        return extract(transactionOptions, "currency");
    }

    public static String extractCustomerId(HashMap transactionOptions) {
        return extract(transactionOptions, "customer_id");
    }

    public static String extractCallbackUrl(HashMap transactionOptions) {
        return extract(transactionOptions, "callback_url");
    }

    public static String extractMerchantId(HashMap transactionOptions) {
        return extract(transactionOptions, "merchant_id");
    }

    /**
     * The value is returned as stored, not as text, so a number or boolean keeps its type;
     * extractVaultCard does the same.
     */
    public static Object extractServiceFee(HashMap transactionOptions) {
        return transactionOptions.get("service_fee");
    }

    public static Object extractVaultCard(HashMap transactionOptions) {
        return transactionOptions.get("vault_card");
    }

    /** The option as text, or null when absent (JSONObject.put then leaves the key out). */
    private static String extract(HashMap transactionOptions, String key) {
        Object value = transactionOptions.get(key);
        // toString turns a non-text value into its text: an Integer 42 becomes "42".
        return value == null ? null : value.toString();
    }
}
