/*
 * Every getInstance returns a new factory over the application context, so no activity is held;
 * getString resolves the id against the current resources.
 */
package com.garlalix.localization;

import android.content.Context;

/**
 * Gives the app's strings in the language of the device.
 */
public class LocalizationFactory {

    private final Context mContext;

    private LocalizationFactory(Context context) {
        mContext = context;
    }

    public static LocalizationFactory getInstance(Context context) {
        return new LocalizationFactory(context.getApplicationContext());
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }
}
