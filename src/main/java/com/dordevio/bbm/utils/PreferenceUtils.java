/*
 * Thin string getters and setters that delegate to PreferencesUtils, so a value written through
 * either class is read back by both.
 */
package com.dordevio.bbm.utils;

import android.content.Context;

/**
 * 读写字符串设置，与 PreferencesUtils 同一个存储
 */
public class PreferenceUtils {

    public static String getString(Context context, String key, String defaultValue) {
        return PreferencesUtils.getStringPreference(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferencesUtils.setStringPreferences(context, key, value);
    }
}
