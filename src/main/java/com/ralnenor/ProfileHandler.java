/*
 * Holds two flags and an optional profile text about the shuttle on this device. One constructor
 * reads the flags back from private shared preferences, and the other takes them from the server's
 * JSON. save writes the flags back, so a handler built from the server and then saved is what a
 * later context-built handler reads. The profile text goes to ProfileDatabase instead, and only
 * the JSON-built handler ever carries it.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shuttle's configuration profile settings for this device model: whether the shuttle works
 * on it at all, and whether the stored profile is used instead of the bundled config. Built from
 * the server's config_profile answer and saved, or read back from a context.
 */
public class ProfileHandler {

    private static final String PREFERENCES = "ralnenor_profile";
    private static final String SUPPORTED = "supported";
    private static final String PROFILE_ENABLED = "profile_enabled";

    private final boolean supported;
    private final boolean profileEnabled;
    /**
     * Stays null for a handler read from a context, so that handler's save writes only the flags.
     */
    private String profile;

    /** The saved settings; before any save the shuttle is supported and no profile is used. */
    public ProfileHandler(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        supported = preferences.getBoolean(SUPPORTED, true);
        profileEnabled = preferences.getBoolean(PROFILE_ENABLED, false);
    }

    /** The server's answer: "supported", "profile_enabled" and the "profile" text. */
    public ProfileHandler(JSONObject json) throws JSONException {
        // getBoolean throws JSONException when a flag is missing or cannot be read as a boolean,
        // so a partial answer builds no handler.
        supported = json.getBoolean(SUPPORTED);
        profileEnabled = json.getBoolean(PROFILE_ENABLED);
        // A missing profile gives null rather than empty text.
        profile = json.optString("profile", null);
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isProfileEnabled() {
        return profileEnabled;
    }

    /** Writes the two flags to the preferences and the profile, when there is one, to ProfileDatabase. */
    public void save(Context context) {
        // apply returns at once and writes the file in the background, while the in-memory
        // preferences already hold the new values.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(SUPPORTED, supported)
                .putBoolean(PROFILE_ENABLED, profileEnabled)
                .apply();
        // An absent or empty profile leaves any stored one in place instead of clearing it.
        if (profile != null && !profile.isEmpty()) {
            ProfileDatabase database = new ProfileDatabase(context);
            database.open();
            database.saveProfile(profile);
            database.close();
        }
    }
}
