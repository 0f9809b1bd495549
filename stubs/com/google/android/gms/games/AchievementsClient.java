// Stand-in for Google Play Games Services' AchievementsClient: keeps the signed-in player's
// achievements in memory and applies the rules a player sees; not the real library.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    private final Map<String, Achievement> achievements = new LinkedHashMap<>();
    /**
     * What the last load handed out: a load without forceReload answers from it.
     */
    private List<Achievement> cache;
    private boolean changedSinceLoad;

    AchievementsClient() {
    }

    /**
     * Stand-in only: sets the signed-in player's achievements, replacing any set before.
     */
    public synchronized void define(Achievement... list) {
        achievements.clear();
        cache = null;
        for (Achievement a : list) {
            achievements.put(a.getAchievementId(), a);
        }
    }

    public void reveal(String id) {
        revealImmediate(id);
    }

    public synchronized Task<Void> revealImmediate(String id) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return fail("Unknown achievement: " + id);
        }
        if (a.getState() == Achievement.STATE_HIDDEN) {
            put(a, Achievement.STATE_REVEALED, a.getCurrentSteps());
        }
        return Tasks.forResult(null);
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public synchronized Task<Void> unlockImmediate(String id) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return fail("Unknown achievement: " + id);
        }
        if (a.getState() != Achievement.STATE_UNLOCKED) {
            put(a, Achievement.STATE_UNLOCKED, a.getCurrentSteps());
        }
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /**
     * Adds the steps; the result says whether the achievement is now unlocked.
     */
    public synchronized Task<Boolean> incrementImmediate(String id, int numSteps) {
        Achievement a = achievements.get(id);
        return a == null ? fail("Unknown achievement: " + id) : setStepsImmediate(id, a.getCurrentSteps() + numSteps);
    }

    public void setSteps(String id, int numSteps) {
        setStepsImmediate(id, numSteps);
    }

    /**
     * Raises the steps to numSteps (never lowers them, caps at the total, unlocks at it).
     */
    public synchronized Task<Boolean> setStepsImmediate(String id, int numSteps) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return fail("Unknown achievement: " + id);
        }
        if (a.getType() != Achievement.TYPE_INCREMENTAL) {
            return fail("Not an incremental achievement: " + id);
        }
        int steps = Math.min(Math.max(numSteps, a.getCurrentSteps()), a.getTotalSteps());
        int state = steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
        if (steps != a.getCurrentSteps() || state != a.getState()) {
            put(a, state, steps);
        }
        return Tasks.forResult(state == Achievement.STATE_UNLOCKED);
    }

    /**
     * forceReload reads the current achievements; otherwise the last load's, stale if they changed since.
     */
    public synchronized Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        boolean stale = !forceReload && cache != null && changedSinceLoad;
        if (forceReload || cache == null) {
            cache = new ArrayList<>(achievements.values());
            changedSinceLoad = false;
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(cache), stale));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private void put(Achievement a, int state, int steps) {
        achievements.put(a.getAchievementId(), new Achievement(a.getAchievementId(), a.getName(),
                a.getDescription(), a.getType(), state, steps, a.getTotalSteps(), a.getXpValue(), a.getPlayer()));
        changedSinceLoad = true;
    }

    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, message)));
    }
}
