/*
 * UserSettingManager fills this from user_settings.json; each field keeps its default, an empty
 * list or false, when the file or its key is missing.
 */
package com.garlalix.defaultapp.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The user settings that image caching reads: the item properties whose images are downloaded
 * too, and whether a background preload shows the sync icon.
 */
public class UserSettings {

    public List<ImageDownload> imageDownload = new ArrayList<ImageDownload>();
    public boolean preloadImagesSyncIcon;

    /**
     * An item property and its type, JsonDataCacher.LIST or JsonDataCacher.RICH_TEXT.
     */
    public static class ImageDownload {
        public String property;
        public String type;
    }
}
