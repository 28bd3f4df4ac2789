/*
 * Static holder for the application context and app id that the probe, preference and sign-in code
 * read; both stay null until init runs.
 */
package com.galdeza.libs.util;

import android.content.Context;

/**
 * The host app's settings, set once through init before any SDK call.
 */
public class Config {
    private static Context context;
    private static String appId;

    public static void init(Context context, String appId) {
        Config.context = context.getApplicationContext();
        Config.appId = appId;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }
}
