/*
 * Robolectric tests for the ad flow through CGAdvertising and the CGAdmobHelper singleton. Before
 * each test, setUp marks the helper uninitialized and installs one dynamic proxy as both its ad
 * and preload delegate. The proxy records every callback as "name[args]", with a CGError reduced
 * to its code. Tests initialize, load, show or preload, and poll the main looper until the
 * expected event appears. They then compare the event list, the logs captured by ShadowLog, or the
 * stored ad config file.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.RewardAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CGAdvertisingTest {
    /**
     * Callbacks in arrival order, compared as one string such as "[onAdLoaded[RewardAd, unit-1]]".
     */
    private final List<String> events = new ArrayList<>();
    private final CGAdmobHelper helper = CGAdmobHelper.getInstance();
    private final CGAdvertising ads = CGAdvertising.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextConstantUtils.setCurrentActivity(activity);
        // The helper is a singleton: every test starts before init, with its own delegates.
        helper.moduleInitialized = false;
        // One proxy serves both delegate interfaces, so every callback lands in the same list, and
        // both setters get the same object.
        Object delegate = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CGAdDelegate.class, CGPreLoadAdDelegate.class}, (p, m, a) -> {
                    List<Object> args = new ArrayList<>();
                    for (Object o : a) {
                        // A CGError is kept as its code, so expected strings can hold numbers such
                        // as 2001.
                        args.add(o instanceof CGError ? ((CGError) o).getErrCode() : o);
                    }
                    events.add(m.getName() + args);
                    return null;
                });
        helper.setDelegate((CGAdDelegate) delegate);
        helper.setPreLoadAdDelegate((CGPreLoadAdDelegate) delegate);
    }

    private void init() throws Exception {
        // The config turns on revenue reporting to BI and lists one test device. The events are
        // cleared once onAdInited arrives, so each test sees only its own callbacks.
        helper.initialize(new JSONObject("{\"is_send_revenue_to_bi\":true,\"ad_test_device_list\":[\"dev-1\"]}"));
        await("onAdInited[AdmobAd]");
        events.clear();
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s. The real sleep lets work off the main thread
        // progress, and each idle runs callbacks posted to the main looper. On timeout the assert
        // message is the whole event list.
        for (int i = 0; i < 100 && !events.toString().contains(event); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.toString().contains(event));
    }

    /**
     * Joins all messages logged under the tag, one per line.
     */
    private static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void initTellsOnAdInited() throws Exception {
        init();
        assertTrue(helper.isModuleInitialized());
    }

    @Test
    public void loadThenShowRewardsAndReportsRevenue() throws Exception {
        init();
        ads.loadAd(RewardAd, "unit-1");
        await("onAdLoaded[RewardAd, unit-1]");
        assertTrue(ads.isAdLoaded(RewardAd, "unit-1"));
        events.clear();
        ads.showAd(RewardAd, "unit-1");
        await("onAdClosed");
        // Showing the ad gives opened, rewarded and closed in that order. The revenue of 0.015
        // reaches both the BI log and the CGAdvertising log, and a shown ad no longer counts as
        // loaded.
        assertEquals("[onAdOpened[RewardAd, unit-1], onRewarded[unit-1, 10, coins], onAdClosed[RewardAd, unit-1]]",
                events.toString());
        assertTrue(log(CGBi.TAG), log(CGBi.TAG).contains("\"event\":\"ad_revdata\""));
        assertTrue(log(CGBi.TAG), log(CGBi.TAG).contains("\"publisher_revenue\":0.015"));
        assertTrue(log("CGAdvertising").contains("\"revenue\":0.015"));
        assertFalse(ads.isAdLoaded(RewardAd, "unit-1"));
    }

    @Test
    public void expiredUnknownOrFailedAdIsNotShown() throws Exception {
        init();
        ads.loadAd(RewardAd, "");
        // An empty unit id fails to load with 2001.
        await("onAdFailedToLoad[RewardAd, , 2001]");
        ads.loadAd(RewardAd, "unit-2");
        await("onAdLoaded[RewardAd, unit-2]");
        // Advancing the looper clock 1 ms past EXPIRATION_INTERVAL makes the loaded ad expire, so
        // showing it fails with 2002, the same code as a unit that was never loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CGAdvertising.EXPIRATION_INTERVAL + 1));
        events.clear();
        ads.showAd(RewardAd, "unit-2");
        ads.showAd(RewardAd, "unknown");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onAdFailedToShow[RewardAd, unit-2, 2002], onAdFailedToShow[RewardAd, unknown, 2002]]",
                events.toString());

        // With no delegate the failure to show is only logged.
        helper.setDelegate(null);
        ads.showAd(RewardAd, "unit-3");
        assertTrue(log("AdmobRewardFunction").contains("Not Loaded, adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: unit-3,"));
    }

    @Test
    public void preloadThenShow() throws Exception {
        init();
        // Preloading needs a user id. With a count of 1, showing uses up the only preloaded ad, so
        // the exhausted event comes before the ad opens.
        ContextConstantUtils.setUserId("player-1");
        helper.preloadAd(RewardAd, "pre-1", 1);
        await("onAdPreloaded[pre-1]");
        assertTrue(helper.hasPreAdLoaded(RewardAd, "pre-1"));
        events.clear();
        helper.showPreAd(RewardAd, "pre-1");
        await("onAdClosed");
        assertEquals("[onAdPreloadedExhaustedForPreloadID[pre-1], onAdOpened[RewardAd, pre-1], "
                + "onRewarded[pre-1, 10, coins], onAdClosed[RewardAd, pre-1]]", events.toString());
        assertFalse(helper.hasPreAdLoaded(RewardAd, "pre-1"));
    }

    @Test
    public void preloadChecksReportTheirErrors() throws Exception {
        init();
        // Each bad input gets its own code: a null ad type 2005, an empty preload id 2007, a count
        // of 0 2008, and showing an ad that was never preloaded 2003.
        ContextConstantUtils.setUserId(null);
        helper.preloadAd(null, "p", 1);
        helper.preloadAd(RewardAd, "", 1);
        helper.preloadAd(RewardAd, "p", 0);
        helper.showPreAd(RewardAd, "p");
        assertEquals("[onAdFailedToPreload[p, 2005], onAdFailedToPreload[, 2007], onAdFailedToPreload[p, 2008], "
                + "onAdFailedToShow[RewardAd, p, 2003]]", events.toString());
    }

    @Test
    public void useOpenAdWritesAndKeepsTheMap() throws Exception {
        init();
        String file = activity.getPackageName() + CGAdmobHelper.AD_CONFIG_SUFFIX;
        HashMap<String, Object> stored = new HashMap<>();
        stored.put("other", 1);
        // A key already in the file shows that useOpenAd rewrites only its own keys. The second
        // call sets isOpen to false but keeps the unit id from the first call.
        ObjectStorageUtils.writeState(stored, activity, file);
        helper.useOpenAd(true, "open-1");
        helper.useOpenAd(false, "open-2");
        stored.put("isOpen", false);
        stored.put("adUnitId", "open-1");
        assertEquals(stored, ObjectStorageUtils.readState(activity, file));
    }

    @Test
    public void callsBeforeInitAreDropped() throws Exception {
        // Nothing runs before init: no load, no callback and no config file.
        ads.loadAd(RewardAd, "unit-3");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isAdLoaded(RewardAd, "unit-3"));
        ads.showAd(RewardAd, "unit-3");
        helper.useOpenAd(true, "open-3");
        assertEquals("[]", events.toString());
        assertFalse(activity.getFileStreamPath(activity.getPackageName() + CGAdmobHelper.AD_CONFIG_SUFFIX).exists());
    }
}
