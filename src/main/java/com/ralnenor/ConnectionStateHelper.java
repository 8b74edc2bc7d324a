/*
 * Sends the device's manufacturer and model to the API's config_profile endpoint and, when the
 * request succeeds, builds a ProfileHandler from the JSON reply and saves it with the stored
 * context. Request failures and JSON errors are only logged, so nothing is saved on those paths,
 * and close does nothing.
 */
package com.ralnenor;

import android.content.Context;
import android.os.Build;

import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionStateHelper {
    private Context context;
    private final String configProfileUrl = APIResource.getRootApiUrl() + "/config_profile";


    public ConnectionStateHelper(Context context) { this.context = context; }

    public void fetchProfiles() {
        Logging.verbose("ProfileResource fetching profiles");

        // Manufacturer and model are joined by one space, e.g. manufacturer "M" and model "X1"
        // give "M X1".
        String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        JSONObject json = new JSONObject();

        try {
            json.put("device_model", deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource.sendRequest(configProfileUrl, json, new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject json) {
                try {
                    Logging.verbose("ProfileResource fetched: " + json.toString(4));

                    // This runs in the request callback, so the context held since construction
                    // must still be usable when the reply arrives.
                    new ProfileHandler(json).save(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject json) {
                Logging.verbose("ProfileResource error in getting profiles : " +error.toString());
            }
        });
    }

    public void close()
    {

    }

}
