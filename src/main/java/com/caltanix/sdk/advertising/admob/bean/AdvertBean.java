package com.caltanix.sdk.advertising.admob.bean;

/**
 * A loaded ad and the uptime (SystemClock.uptimeMillis) until which it may be shown.
 */
public class AdvertBean {
    private final long timeStamp;
    private final Object advertBus;

    public AdvertBean(long expiryUptimeMillis, Object ad) {
        this.timeStamp = expiryUptimeMillis;
        this.advertBus = ad;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Object getAdvertBus() {
        return advertBus;
    }
}
