/*
 * Tests for the CGRegionalcomplianceHelper singleton. setTestAgeComplianceInfo injects either a
 * result or an error in place of the real age query, and null for both restores the real one.
 * setUp resets that and clears any cached result with onUserLogout. Each request takes a fresh
 * Rec, and call idles the main looper once so callbacks posted there run before the checks. The
 * tests cover compliance info, cached auth info, eligibility, error mapping and date parsing.
 */
package com.caltanix.sdk.compliancesuite.regionalcompliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeComplianceResult;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeSignals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CGRegionalcomplianceHelperTest {
    private final CGRegionalcomplianceHelper helper = CGRegionalcomplianceHelper.getInstance();

    /** Records whatever the helper reports to any of its callbacks. */
    static class Rec implements CGRegionalcomplianceHelper.CheckEligibleForAgeFeaturesCallback,
            CGRegionalcomplianceHelper.GetAgeComplianceInfoCallback,
            CGRegionalcomplianceHelper.RequestGlobalComplianceAuthInfoCallback {
        /**
         * result keeps the last success value and error the last failure; each stays null until
         * its callback runs.
         */
        Object result;
        CGError error;

        public void onCheckEligibleForAgeFeaturesSuccess(boolean isEligible) { result = isEligible; }
        public void onCheckEligibleForAgeFeaturesFailed(CGError e) { error = e; }
        public void onGetAgeComplianceInfoSuccess(CGGlobalAgeComplianceResult r) { result = r; }
        public void onGetAgeComplianceInfoFailed(CGError e) { error = e; }
        public void onRequestGlobalComplianceAuthInfoSuccess(CGAgeComplianceAuthInfo a) { result = a; }
        public void onRequestGlobalComplianceAuthInfoFailed(CGError e) { error = e; }
    }

    /**
     * A fresh Rec per call keeps one request's answer from hiding in the next.
     */
    private static Rec call(Consumer<Rec> request) {
        Rec rec = new Rec();
        request.accept(rec);
        shadowOf(Looper.getMainLooper()).idle();
        return rec;
    }

    /**
     * A result with install id "install-1", the given user status, a significant date and age
     * bounds 13 to 15.
     */
    private static CGGlobalAgeComplianceResult result(Integer status) {
        CGGlobalAgeSignals signals = new CGGlobalAgeSignals();
        signals.setInstallID("install-1");
        signals.setUserStatus(status);
        signals.setSignificantDate("2025-03-04 05:06:07");
        CGGlobalAgeComplianceResult result = new CGGlobalAgeComplianceResult();
        result.setAgeSignals(signals);
        result.setLowerBound(13);
        result.setUpperBound(15);
        return result;
    }

    @Before
    public void setUp() {
        ContextConstantUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        // null and null restore the real query for this test.
        helper.setTestAgeComplianceInfo(null, null);
        helper.onUserLogout();
    }

    @Test
    public void realManagerWithoutPlayStoreGivesNotSupported() {
        Rec rec = call(helper::getAgeComplianceInfo);
        assertNull(rec.result);
        // With no test values the real query runs, and under Robolectric it answers with
        // NotSupported.
        assertEquals(CGError.CGErrorGetAgeComplianceNotSupported.getErrCode(), rec.error.getErrCode());
    }

    @Test
    public void testResultGivesComplianceInfoThenCachedAuthInfo() {
        helper.setTestAgeComplianceInfo(result(2), null);
        CGGlobalAgeComplianceResult info = (CGGlobalAgeComplianceResult) call(helper::getAgeComplianceInfo).result;
        // The signal source is filled in by the helper; the result built by the test never sets
        // it.
        assertEquals("google-play", info.getSignalSource());
        assertEquals("install-1", info.getAgeSignals().getInstallID());
        assertEquals(Integer.valueOf(2), info.getAgeSignals().getUserStatus());
        assertEquals("2025-03-04 05:06:07", info.getAgeSignals().getSignificantDate());
        assertEquals(13, info.getLowerBound());
        assertEquals(15, info.getUpperBound());

        // The auth info comes from the cached result: status 2 gives significantUpdate 1, and
        // lastApprovalTime is the significant date.
        CGAgeComplianceAuthInfo auth = (CGAgeComplianceAuthInfo) call(helper::requestGlobalComplianceAuthInfo).result;
        assertEquals(2, auth.userStatus);
        assertEquals(1, auth.significantUpdate);
        assertEquals("2025-03-04 05:06:07", auth.lastApprovalTime);
    }

    @Test
    public void eligibleOnlyWithUserStatus() {
        helper.setTestAgeComplianceInfo(result(0), null);
        // Status 0 counts as eligible, while an out-of-region error comes back as a false success
        // rather than as a failure.
        assertEquals(true, call(helper::checkEligibleForAgeFeatures).result);
        helper.setTestAgeComplianceInfo(null, CGError.CGErrorGetAgeComplianceOutOfRegion);
        assertEquals(false, call(helper::checkEligibleForAgeFeatures).result);
    }

    @Test
    public void testErrorsComeBackAsTheirMappedErrors() {
        // Each pair is the injected error and the one expected back: three pass unchanged, and
        // AuthInfoFailed comes back as GetAgeComplianceFailed.
        CGError[][] cases = {
                {CGError.CGErrorGetAgeComplianceNotSupported, CGError.CGErrorGetAgeComplianceNotSupported},
                {CGError.CGErrorGetAgeComplianceOutOfRegion, CGError.CGErrorGetAgeComplianceOutOfRegion},
                {CGError.CGErrorGetAgeComplianceNotSetup, CGError.CGErrorGetAgeComplianceNotSetup},
                {CGError.CGErrorRequestGlobalComplianceAuthInfoFailed, CGError.CGErrorGetAgeComplianceFailed},
        };
        for (CGError[] c : cases) {
            // Logging out before each case clears the cache, so the injected error is what both
            // calls see.
            helper.onUserLogout();
            helper.setTestAgeComplianceInfo(null, c[0]);
            assertEquals(c[1].getErrCode(), call(helper::requestGlobalComplianceAuthInfo).error.getErrCode());
            assertEquals(c[1].getErrCode(), call(helper::getAgeComplianceInfo).error.getErrCode());
        }
    }

    @Test
    public void authInfoUsesCacheUntilLogout() {
        helper.setTestAgeComplianceInfo(result(1), null);
        call(helper::getAgeComplianceInfo);
        helper.setTestAgeComplianceInfo(null, CGError.CGErrorGetAgeComplianceNotSupported);

        // The cached result from the earlier call wins over the injected error. Status 1 gives
        // significantUpdate 0, against 1 for status 2 above.
        CGAgeComplianceAuthInfo auth = (CGAgeComplianceAuthInfo) call(helper::requestGlobalComplianceAuthInfo).result;
        assertEquals(1, auth.userStatus);
        assertEquals(0, auth.significantUpdate);

        helper.onUserLogout();
        // After logout the cache is gone, so the injected error comes through.
        Rec rec = call(helper::requestGlobalComplianceAuthInfo);
        assertNull(rec.result);
        assertEquals(CGError.CGErrorGetAgeComplianceNotSupported.getErrCode(), rec.error.getErrCode());
    }

    @Test
    public void datesSurviveTheRoundTripAndBadOnesGiveNull() {
        String dateTime = "2024-02-29 13:14:15";
        // Dates use "yyyy-MM-dd HH:mm:ss", and the leap day 2024-02-29 round-trips unchanged. A
        // date with spaces around it and no time parses to midnight.
        assertEquals(dateTime, CGRegionalcomplianceHelper.toYMD(CGRegionalcomplianceHelper.parseYMD(dateTime)));
        assertEquals("2024-02-29 00:00:00", CGRegionalcomplianceHelper.toYMD(CGRegionalcomplianceHelper.parseYMD(" 2024-02-29 ")));
        // Month 13 and words give null, and so does formatting a null date.
        assertNull(CGRegionalcomplianceHelper.parseYMD("2024-13-01"));
        assertNull(CGRegionalcomplianceHelper.parseYMD("yesterday"));
        assertNull(CGRegionalcomplianceHelper.toYMD(null));
    }
}
