package com.ironsource.adqualitysdk.sdk.proxy;

import android.util.Log;

/**
 * Logs the proxy's failures; the flag marks an error rather than a warning.
 */
final class Logger {
    private Logger() {
    }

    static void log(String tag, String message, Throwable throwable, boolean error) {
        if (error) {
            Log.e(tag, message, throwable);
        } else {
            Log.w(tag, message, throwable);
        }
    }
}
