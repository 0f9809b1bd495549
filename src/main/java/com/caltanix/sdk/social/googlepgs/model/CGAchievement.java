package com.caltanix.sdk.social.googlepgs.model;

/**
 * One achievement of the signed-in player, copied from Play Games for the game.
 */
public class CGAchievement {
    public String achievementId;
    public String name;
    public String description;
    public int type;
    public int state;
    public int currentSteps;
    public int totalSteps;
    /**
     * 0 to 1: steps done of the total, or 1 for an unlocked standard achievement.
     */
    public float progress;
    public long xpValue;
    public long lastUpdatedTimestamp;
    public String revealedImageUrl;
    public String unlockedImageUrl;
    public boolean isStale;
    public CGPlayer player;
}
