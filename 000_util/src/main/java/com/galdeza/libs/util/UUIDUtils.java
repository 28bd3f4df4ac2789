/*
 * Gives a stable per-install id, stored in preferences under "uuid".
 */
package com.galdeza.libs.util;

import android.content.Context;

import java.util.UUID;

public class UUIDUtils {

    /**
     * One random id per install: made on the first call and kept in preferences.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferencesHelper preferences = SharedPreferencesHelper.getInstance(context);
        String uuid = preferences.getValue("uuid");
        // Synchronized on the class, so two first callers can't create and store different ids.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.setValue("uuid", uuid);
        }
        return uuid;
    }
}
