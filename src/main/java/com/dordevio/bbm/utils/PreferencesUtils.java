/*
 * Reads and writes string and boolean values in one private SharedPreferences file for the whole
 * app. Every call looks the file up again by its fixed name, so callers need only a Context.
 */
package com.dordevio.bbm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储，整个应用共用一个文件
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "bbm_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringPreferences(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
