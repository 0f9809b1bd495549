// Stand-in for Google Play Games Services' Achievement; not the real library.
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * One achievement of a player as it stands now. The stand-in keeps no images, so the image URIs are null.
 */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;
    private final long xpValue;
    private final Player player;
    private final long lastUpdatedTimestamp = System.currentTimeMillis();

    /**
     * Play Games gives Achievement as an interface the library fills. This stub is a plain class
     * that anyone may build with any state and step counts, unchecked.
     */
    public Achievement(String achievementId, String name, String description, int type, int state,
                       int currentSteps, int totalSteps, long xpValue, Player player) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.xpValue = xpValue;
        this.player = player;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public long getXpValue() {
        return xpValue;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public Uri getRevealedImageUri() {
        return null;
    }

    public Uri getUnlockedImageUri() {
        return null;
    }

    public Player getPlayer() {
        return player;
    }
}
