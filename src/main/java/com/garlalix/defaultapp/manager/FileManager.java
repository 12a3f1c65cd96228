/*
 * Maps an image url to its cache file in splash_data and tells whether a given file is present.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where the cached images lie: one file a url in splash_data in the app's files folder.
 */
public class FileManager {

    private static final String SPLASH_DATA = "splash_data";

    /**
     * The whole url, query included, is encoded into the file name, so each url has a path of its
     * own.
     */
    public static String getLocalPathInSplashData(Context context, String url) {
        File folder = new File(context.getFilesDir(), SPLASH_DATA);
        // Runs on every call, so the folder exists before any image is written into it.
        folder.mkdirs();
        // Uri.encode escapes slashes, colons and the question mark, so the whole url becomes one
        // file name; for example, text.gif?w=1 and text.gif?w=2 get two separate files.
        return new File(folder, Uri.encode(url)).getPath();
    }

    /**
     * The path when its file is there, else null.
     */
    public static String getFilePath(Context context, String path) {
        // Returns the given path itself, not a new one.
        return new File(path).exists() ? path : null;
    }
}
