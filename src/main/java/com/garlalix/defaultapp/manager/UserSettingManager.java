/*
 * Parses user_settings.json from the assets into a UserSettings on first use and keeps it for the
 * life of the process. getInstance builds it under a lock, and every later call returns the same
 * object.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;

import com.garlalix.defaultapp.dto.UserSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the user settings once from user_settings.json in the app's assets.
 */
public class UserSettingManager {

    private static final String SETTINGS_FILE = "user_settings.json";
    private static UserSettingManager sInstance;
    private final UserSettings mUserSettings = new UserSettings();

    /**
     * Any failure, such as a missing file, bad JSON or an entry without property or type, is
     * printed and swallowed; entries read before the failure stay, so the settings can be partly
     * filled.
     */
    private UserSettingManager(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject json = new JSONObject(scanner.next());
            // optBoolean gives false when the key is absent.
            mUserSettings.preloadImagesSyncIcon = json.optBoolean("preloadImagesSyncIcon");
            JSONArray imageDownload = json.optJSONArray("imageDownload");
            // A missing imageDownload array leaves the list empty instead of throwing.
            for (int i = 0; imageDownload != null && i < imageDownload.length(); i++) {
                UserSettings.ImageDownload entry = new UserSettings.ImageDownload();
                entry.property = imageDownload.getJSONObject(i).getString("property");
                entry.type = imageDownload.getJSONObject(i).getString("type");
                mUserSettings.imageDownload.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized UserSettingManager getInstance(Context context) {
        if (sInstance == null) {
            // Only the context of the first call is used; contexts passed later are ignored.
            sInstance = new UserSettingManager(context);
        }
        return sInstance;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }
}
