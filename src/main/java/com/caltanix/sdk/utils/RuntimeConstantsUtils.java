package com.caltanix.sdk.utils;

/**
 * Values the SDK runs with, set when it starts.
 */
public class RuntimeConstantsUtils {
    private static volatile String environment = "production";

    /**
     * The server environment the SDK talks to, e.g. "production" (the default) or "sandbox".
     */
    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }
}
