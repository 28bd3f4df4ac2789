/*
 * Lazily created singleton over a private preferences file named galdeza_sdk, holding string
 * values.
 */
package com.galdeza.libs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SDK's own preferences file.
 */
public class SharedPreferencesHelper {
    private static SharedPreferencesHelper instance;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences("galdeza_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads never create two instances. The first caller's context decides,
     * and later contexts are ignored.
     */
    public static synchronized SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void setValue(String key, String value) {
        // apply writes to disk in the background, but getValue sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is stored under key.
     */
    public String getValue(String key) {
        return preferences.getString(key, null);
    }
}
