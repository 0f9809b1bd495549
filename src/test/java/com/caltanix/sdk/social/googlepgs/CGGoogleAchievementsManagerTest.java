/*
 * Tests the Play Games achievements manager against achievements defined on the activity's
 * achievements client. Each test sends requests through call, which hands a fresh Rec to the
 * request and then idles the main looper so posted callbacks have run before the Rec is read. load
 * wraps loadAchievements the same way and casts the recorded list. The tests cover reveal, unlock,
 * increment and set-steps writes, cached versus forced reloads, error codes for an unknown id, the
 * achievements screen, and that a null callback stops the request from being made.
 */
package com.caltanix.sdk.social.googlepgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CGGoogleAchievementsManagerTest {
    private final CGGoogleAchievementsManager manager = CGGoogleAchievementsManager.getInstance();
    private Activity activity;

    /** Records whatever the manager reports to any of its callbacks. */
    static class Rec implements CGAchievementsCallback, CGAchievementsResultCallback, CGLoadAchievementsCallback {
        /**
         * Holds "ok" for the no-argument success, a Boolean for the unlock flag, or the
         * achievement list; it stays null when no success arrives, which assertFailed relies on.
         */
        Object result;
        CGError error;

        public void onSuccess() { result = "ok"; }
        public void onSuccess(boolean unlocked) { result = unlocked; }
        public void onSuccess(List<CGAchievement> achievements) { result = achievements; }
        public void onError(CGError e) { error = e; }
    }

    private static Rec call(Consumer<Rec> request) {
        Rec rec = new Rec();
        request.accept(rec);
        shadowOf(Looper.getMainLooper()).idle();
        return rec;
    }

    @SuppressWarnings("unchecked")
    private List<CGAchievement> load(boolean forceReload) {
        return (List<CGAchievement>) call(r -> manager.loadAchievements(forceReload, r)).result;
    }

    @Before
    public void setUp() {
        // Each test gets a new activity and makes it current, so the manager's requests and the
        // achievements screen have an activity to use; the showAchievements test clears it to
        // reach the failure path.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextConstantUtils.setCurrentActivity(activity);
        Player player = new Player("p1", "Ana");
        // The order of definition makes list index 0 "secret" (standard, hidden, 50 XP) and index
        // 1 "steps" (incremental, 0 of 10 steps, 20 XP), and the later get(0) and get(1) calls
        // assume it.
        PlayGames.getAchievementsClient(activity).define(
                new Achievement("secret", "Secret", "Find it", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN, 0, 0, 50, player),
                new Achievement("steps", "Steps", "Walk 10", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 0, 10, 20, player));
    }

    @Test
    public void revealThenUnlockThenLoadShowsStates() {
        // No callback is passed here, so only the forced load that follows shows the reveal's
        // effect.
        manager.revealAchievements("secret");
        CGAchievement a = load(true).get(0);
        assertEquals(Achievement.STATE_REVEALED, a.state);
        assertEquals(0f, a.progress, 0f);

        assertEquals("ok", call(r -> manager.unlockAchievementsImmediate("secret", r)).result);
        // Without a forced reload, the list from the previous load comes back flagged stale and
        // still shows REVEALED, although the unlock has succeeded.
        List<CGAchievement> cached = load(false);
        assertTrue(cached.get(0).isStale);
        assertEquals(Achievement.STATE_REVEALED, cached.get(0).state);

        // A forced reload picks up the unlock: progress becomes 1, and the player's id and name
        // are carried into each entry.
        List<CGAchievement> list = load(true);
        assertEquals(2, list.size());
        a = list.get(0);
        assertEquals("secret", a.achievementId);
        assertEquals(Achievement.STATE_UNLOCKED, a.state);
        assertEquals(1f, a.progress, 0f);
        assertEquals(50, a.xpValue);
        assertFalse(a.isStale);
        assertEquals("p1", a.player.playerId);
        assertEquals("Ana", a.player.displayName);
    }

    @Test
    public void incrementalReportsProgressAndUnlocksAtTotal() {
        manager.incrementAchievements("steps", 1);
        // 1 + 3 gives 4 of 10 steps, so the unlock flag is false and progress is 4 / 10 = 0.4.
        assertEquals(false, call(r -> manager.incrementAchievementsImmediate("steps", 3, r)).result);
        CGAchievement a = load(true).get(1);
        assertEquals(4, a.currentSteps);
        assertEquals(10, a.totalSteps);
        assertEquals(0.4f, a.progress, 1e-6f);

        // Setting the steps to the total of 10 unlocks the achievement, so the flag is true and
        // progress reaches 1.
        assertEquals(true, call(r -> manager.setStepsAchievementsImmediate("steps", 10, r)).result);
        a = load(true).get(1);
        assertEquals(Achievement.STATE_UNLOCKED, a.state);
        assertEquals(1f, a.progress, 0f);
    }

    @Test
    public void unknownIdGivesMappedErrorWithCause() {
        // Each write maps to its own CGError code, and assertFailed also checks that the error's
        // JSON names the id "nope".
        assertFailed(CGError.RevealHiddenAchievementFailed, r -> manager.revealAchievementsImmediate("nope", r));
        assertFailed(CGError.UnlockAchievementFailed, r -> manager.unlockAchievementsImmediate("nope", r));
        assertFailed(CGError.IncrementAchievementFailed, r -> manager.incrementAchievementsImmediate("nope", 1, r));
        assertFailed(CGError.SetAchievementStepsFailed, r -> manager.setStepsAchievementsImmediate("nope", 1, r));
    }

    private static void assertFailed(CGError expected, Consumer<Rec> request) {
        Rec rec = call(request);
        assertNull(rec.result);
        assertEquals(expected.getErrCode(), rec.error.getErrCode());
        assertTrue(rec.error.toJsonString(), rec.error.toJsonString().contains("nope"));
    }

    @Test
    public void showAchievementsStartsScreenOrFailsWithoutActivity() {
        assertEquals("ok", call(manager::showAchievements).result);
        // The screen is started for a result with the manager's request code; with no current
        // activity the request fails with OpenAchievementUIFailed and nothing is started.
        assertEquals(CGGoogleAchievementsManager.RC_ACHIEVEMENT_UI,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ContextConstantUtils.setCurrentActivity(null);
        Rec rec = call(manager::showAchievements);
        assertEquals(CGError.OpenAchievementUIFailed.getErrCode(), rec.error.getErrCode());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void nullCallbackMakesNoCall() {
        // None of these calls may leave a trace: after idling, a forced load still shows "secret"
        // hidden and "steps" at 0, and no screen was started.
        manager.revealAchievementsImmediate("secret", null);
        manager.unlockAchievementsImmediate("secret", null);
        manager.incrementAchievementsImmediate("steps", 5, null);
        manager.setStepsAchievementsImmediate("steps", 5, null);
        manager.loadAchievements(true, null);
        manager.showAchievements(null);
        shadowOf(Looper.getMainLooper()).idle();
        List<CGAchievement> list = load(true);
        assertEquals(Achievement.STATE_HIDDEN, list.get(0).state);
        assertEquals(0, list.get(1).currentSteps);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
