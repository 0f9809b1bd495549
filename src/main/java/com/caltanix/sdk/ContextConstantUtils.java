package com.caltanix.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's runtime values: the current activity and app context, the player, key-values.
 */
public class ContextConstantUtils {
    private static volatile Activity currentActivity;
    private static volatile Context applicationContext;
    private static volatile String userId = "";
    private static final Map<String, Object> normalKV = new ConcurrentHashMap<>();

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The current activity, else the application context.
     */
    public static Context getActiveContext() {
        Activity activity = currentActivity;
        return activity != null ? activity : applicationContext;
    }

    /**
     * Set when the player logs in; null (log out) makes it empty again.
     */
    public static void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * The app's game_id string resource, or "" when there is no context or no such string.
     */
    public static String getGameId() {
        Context context = getActiveContext();
        if (context == null) {
            return "";
        }
        int id = context.getResources().getIdentifier("game_id", "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Stores a runtime key-value (e.g. core_fpcs_cdn_config as a JSONObject); null removes it.
     */
    public static void setNormalKV(String key, Object value) {
        if (value == null) {
            normalKV.remove(key);
        } else {
            normalKV.put(key, value);
        }
    }

    public static Object getNormalKV(String key) {
        return normalKV.get(key);
    }
}
