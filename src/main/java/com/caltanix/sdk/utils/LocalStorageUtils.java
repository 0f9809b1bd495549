/*
 * Reads and writes int values by key in one private SharedPreferences file, looked up again on
 * each call.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the SDK's SharedPreferences.
 */
public class LocalStorageUtils {
    private static final String PREFS_NAME = "CGSDK_local_storage";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int retrieveInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void save(Context context, String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the value, but a process kill can lose it.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void wipe(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
