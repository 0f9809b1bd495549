/*
 * Drives the SDK and plugin entry points in one Robolectric run and prints what each reports, with
 * no assertions. Callbacks are Proxy objects from printing, which log each method name and its
 * arguments. After each asynchronous step, runLooper gives posted work about a second to arrive.
 * Order matters: the current activity, user id and server URL are set before the SDK calls that
 * need them, the privacy server runs only around the minor-privacy calls, and achievements are
 * defined on the client before they are unlocked, incremented and loaded.
 */
package com.cynono.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bridatra.input.LevelUpBridge;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyRequestHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.PrivacyServerStandIn;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGAgeInfoManager;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.regionalcompliance.CGRegionalcomplianceHelper;
import com.caltanix.sdk.social.googlepgs.CGGoogleAchievementsManager;
import com.caltanix.sdk.social.googlepgs.CGLoadAchievementsCallback;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.gardevex.plugin.ScorpioUtil;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.wellaza.NativeVibrate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The example start: does the engine's part (builds the player's Activity, calls the entry points
 * that the engine's scripts call) and prints what came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /** A callback of any of the given types that prints each call it gets. */
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> type) {
        // Every method returns null, so this suits interfaces whose methods return void or an
        // object; a method with a primitive return type would throw when the null is unboxed.
        return (T) Proxy.newProxyInstance(EngineExample.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            StringBuilder line = new StringBuilder(m.getName());
            // args is null for a method with no parameters, hence the empty array; a CGError is
            // printed as its JSON.
            for (Object a : args == null ? new Object[0] : args) {
                line.append(' ').append(a instanceof CGError ? ((CGError) a).toJsonString() : a);
            }
            System.out.println("  " + line);
            return null;
        });
    }

    private static void runLooper() throws InterruptedException {
        // 20 rounds of idling the main looper with a 50 ms sleep in each, about one second in all,
        // give work on other threads, such as HTTP calls to the local server, time to finish and
        // post results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScorpioUtil.InitContext(activity);
        System.out.println("ScorpioUtil: " + ScorpioUtil.GetPackageName() + " " + ScorpioUtil.GetVersionName()
                + " (" + ScorpioUtil.GetVersionNumber() + ")");
        NativeVibrate.Instance().Init(activity);
        NativeVibrate.Instance().StartVibrator(1, 80, 128);
        // Reads the shadow vibrator right after StartVibrator to show whether a vibration was
        // started.
        System.out.println("NativeVibrate: vibrating " + shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());

        LevelUpBridge.install(activity, 900f, .2f, 24f, 3f, true, 1.5f);
        LevelUpBridge.completeInputInitialization();
        // Runs the looper so anything the bridge posted during installation has run before its
        // status is printed.
        runLooper();
        System.out.println("LevelUpBridge: " + LevelUpBridge.getStatus());

        PrivacyServerStandIn privacyServer = new PrivacyServerStandIn();
        ContextConstantUtils.setCurrentActivity(activity);
        ContextConstantUtils.setUserId("player-1");
        // start() binds a free loopback port and returns its base URL; storing that under
        // KEY_SERVER_URL points the minor-privacy requests at this server.
        ContextConstantUtils.setNormalKV(CGMinorprivacyRequestHelper.KEY_SERVER_URL, privacyServer.start());
        ContextConstantUtils.setNormalKV("core_fpcs_cdn_config", new JSONObject().put("age_compliance", "https://cdn.example"));

        System.out.println("Ads:");
        CGAdmobHelper.getInstance().setDelegate(printing(CGAdDelegate.class));
        CGAdmobHelper.getInstance().initialize(new JSONObject().put("is_send_revenue_to_bi", true));
        runLooper();
        CGAdvertising.getInstance().loadAd(CGAdvertising.CGAdvertisingDuty.RewardAd, "reward-unit");
        runLooper();
        CGAdvertising.getInstance().showAd(CGAdvertising.CGAdvertisingDuty.RewardAd, "reward-unit");
        runLooper();

        System.out.println("Minor privacy:");
        CGUserAgeInfo age = new CGUserAgeInfo();
        // The server treats age tag 1 as a minor without guardian consent and answers adult_status
        // 0 and consent_status 0; the getters below print what the manager kept.
        age.ageTag = 1;
        CGAgeInfoManager.getInstance().setAgeInfo(age, printing(SetAgeInfoDelegate.class));
        runLooper();
        System.out.println("  stored: adult " + CGAgeInfoManager.getInstance().getAdult() + ", age tag "
                + CGAgeInfoManager.getInstance().getAgeTag() + ", parents authorized " + CGAgeInfoManager.getInstance().getParentsAuthorized());
        CGUserAgeRuleInfo rule = new CGUserAgeRuleInfo();
        rule.countryCode = "us";
        rule.version = "1.0";
        CGAgeInfoManager.getInstance().requestAgeRuleDataUrl(rule, printing(RequestAgeRuleDataUrlListener.class));
        runLooper();
        // The server is stopped after the last minor-privacy request, which frees the port, so
        // later calls can't reach it.
        privacyServer.stop();

        System.out.println("Regional compliance:");
        CGRegionalcomplianceHelper.getInstance().initialize(new JSONObject().put("enable", true));
        CGRegionalcomplianceHelper.getInstance().getAgeComplianceInfo(
                printing(CGRegionalcomplianceHelper.GetAgeComplianceInfoCallback.class));
        runLooper();

        System.out.println("Achievements:");
        Player player = new Player("player-1", "Player One");
        PlayGames.getAchievementsClient(activity).define(
                new Achievement("first-win", "First win", "Win a match", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0, 10, player),
                new Achievement("ten-wins", "Ten wins", "Win ten matches", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 0, 10, 50, player));
        // Unlock and increment are sent without callbacks; after the looper runs, loadAchievements
        // with a forced reload fetches fresh states, so the printed list reflects those writes
        // rather than a cached list.
        CGGoogleAchievementsManager.getInstance().unlockAchievements("first-win");
        CGGoogleAchievementsManager.getInstance().incrementAchievements("ten-wins", 3);
        runLooper();
        CGGoogleAchievementsManager.getInstance().loadAchievements(true, new CGLoadAchievementsCallback() {
            @Override
            public void onSuccess(java.util.List<CGAchievement> achievements) {
                for (CGAchievement a : achievements) {
                    System.out.println("  " + a.achievementId + ": state " + a.state + ", steps " + a.currentSteps + "/" + a.totalSteps);
                }
            }

            @Override
            public void onError(CGError error) {
                System.out.println("  onError " + error.toJsonString());
            }
        });
        runLooper();
    }
}
