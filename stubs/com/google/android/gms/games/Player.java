// Stand-in for Google Play Games Services' Player; not the real library.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * A signed-in player. The stand-in keeps no images, so the image URIs are null.
 */
public class Player {
    private final String playerId;
    private final String displayName;
    private final long retrievedTimestamp = System.currentTimeMillis();

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public Uri getHiResImageUri() {
        return null;
    }

    public long getRetrievedTimestamp() {
        return retrievedTimestamp;
    }
}
