/*
 * Static helpers: regex matching, a connectivity check and one tracked alert that any caller can
 * dismiss.
 */
package com.garlalix.defaultapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

    /**
     * Holds only the latest alert shown; dismissAnyOpenAlert closes that one alone.
     */
    private static AlertDialog sOpenAlert;

    public static Matcher performPatternMatch(String text, String regex) {
        // Compiles the pattern on every call and returns a matcher that has not searched yet; the
        // caller must still call find or matches.
        return Pattern.compile(regex).matcher(text);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The active network info is null when there is no network, and that counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Shows an alert that only its two buttons close; dismissAnyOpenAlert dismisses it.
     */
    public static void displayAlert(Activity activity, String title, String message, int positiveText,
            int negativeText, OnClickListener positive, OnClickListener negative) {
        sOpenAlert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .setCancelable(false)
                .show();
    }

    public static void dismissAnyOpenAlert() {
        if (sOpenAlert != null && sOpenAlert.isShowing()) {
            sOpenAlert.dismiss();
        }
        // Cleared even when the alert was already closed, so a second call does nothing.
        sOpenAlert = null;
    }
}
