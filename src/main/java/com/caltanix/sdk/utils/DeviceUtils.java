package com.caltanix.sdk.utils;

import java.util.UUID;

public class DeviceUtils {
    /**
     * A new random UUID string on every call.
     */
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }
}
