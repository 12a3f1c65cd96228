/*
 * Wraps the default shared preferences around the one flag that marks the category images as
 * cached.
 */
package com.garlalix.defaultapp.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's flags kept in its shared preferences.
 */
public class PreferencesManager {

    private static final String JSON_IMAGES_CACHED = "jsonImagesCached";
    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every call builds a new wrapper, but all of them read and write the same default
     * preferences, so they see each other's writes.
     */
    public static PreferencesManager instance(Context context) {
        return new PreferencesManager(context);
    }

    public boolean isJsonImagesCached() {
        // Defaults to false, so a fresh install starts the preload.
        return mPreferences.getBoolean(JSON_IMAGES_CACHED, false);
    }

    public void setJsonImagesCached(boolean cached) {
        // apply writes to disk later, but getBoolean sees the new value at once.
        mPreferences.edit().putBoolean(JSON_IMAGES_CACHED, cached).apply();
    }
}
