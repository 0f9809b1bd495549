package com.caltanix.sdk.social.googlepgs.model;

/**
 * The Play Games player an achievement belongs to.
 */
public class CGPlayer {
    public String playerId;
    public String displayName;
    public String iconImageUrl;
    public String hiResImageUrl;
    public long retrievedTimestamp;
}
