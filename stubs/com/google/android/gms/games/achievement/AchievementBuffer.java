// Stand-in for Google Play Games Services' AchievementBuffer; not the real library.
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

/**
 * Achievements handed out by a load; empty once released.
 */
public class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements = Collections.emptyList();
    }
}
