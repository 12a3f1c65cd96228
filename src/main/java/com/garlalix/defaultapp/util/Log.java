/*
 * Passes debug messages on to android.util.Log with the tag unchanged.
 */
package com.garlalix.defaultapp.util;

/**
 * The app's debug log: Android's log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
