// Stand-in for Google Play Games Services v2 (PlayGames entry point); not the real library.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private static final AchievementsClient ACHIEVEMENTS = new AchievementsClient();

    private PlayGames() {
    }

    /**
     * The signed-in player's achievements client; this stand-in has one player for all activities.
     */
    public static AchievementsClient getAchievementsClient(Activity activity) {
        return ACHIEVEMENTS;
    }
}
