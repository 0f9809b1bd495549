package com.caltanix.sdk.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the game runs in.
 */
public class LanguageResourceUtils {
    private static volatile String gameLanguageCode;

    /**
     * Set by the game when it picks a language; null or empty falls back to the device's.
     */
    public static void setGameLanguageCode(String code) {
        gameLanguageCode = code;
    }

    /**
     * The game's language code, else the device language (e.g. "en").
     */
    public static String getGameLanguageCode() {
        String code = gameLanguageCode;
        return TextUtils.isEmpty(code) ? Locale.getDefault().getLanguage() : code;
    }
}
