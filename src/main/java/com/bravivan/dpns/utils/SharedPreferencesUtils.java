/*
 * Wraps the single preferences file "dpns" in a lazily created instance. Missing keys read as null
 * or false, and each put commits at once.
 */
package com.bravivan.dpns.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences of the dpns sdk. initResources must run before any get or put.
 */
public class SharedPreferencesUtils {

    private static final String NAME = "dpns";

    private static SharedPreferencesUtils sharedPreferencesUtils;

    private SharedPreferences preferences;

    public static SharedPreferencesUtils getInstance() {
        if (sharedPreferencesUtils == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (sharedPreferencesUtils == null) {
                    sharedPreferencesUtils = new SharedPreferencesUtils();
                }
            }
        }
        return sharedPreferencesUtils;
    }

    /**
     * Only the preferences handle is kept from the context; calling this again opens the same
     * file.
     */
    public void initResources(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Reading a key that was stored as another type throws ClassCastException.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously and returns a success flag, which is ignored here.
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
