/*
 * Tests for the CGAgeInfoManager singleton against the server object started in setUp, whose
 * start() value is stored as the server URL. Each test begins with user "player1", no CDN config
 * and no stored minor-privacy info. Every listener adds its one value to results, and await polls
 * the main looper until that single value arrives. The tests cover setting the age tag,
 * custom-rule ages, parent emails, rule URLs and a stopped server.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyRequestHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.PrivacyServerStandIn;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CGAgeInfoManagerTest {
    private final CGAgeInfoManager manager = CGAgeInfoManager.getInstance();
    private final PrivacyServerStandIn server = new PrivacyServerStandIn();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContextConstantUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        ContextConstantUtils.setNormalKV(CGMinorprivacyRequestHelper.KEY_SERVER_URL, server.start());
        // With no CDN config, rule URL requests fail until a test sets one.
        ContextConstantUtils.setNormalKV("core_fpcs_cdn_config", null);
        ContextConstantUtils.setUserId("player1");
        manager.clearMinorPrivacyInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CGUserAgeInfo age(int tag, String country, String version) {
        CGUserAgeInfo info = new CGUserAgeInfo();
        info.ageTag = tag;
        if (country != null || version != null) {
            // A rule is attached only when a country or a version is given.
            info.ageRuleInfo = rule(country, version);
        }
        return info;
    }

    private static CGUserAgeRuleInfo rule(String country, String version) {
        CGUserAgeRuleInfo rule = new CGUserAgeRuleInfo();
        rule.countryCode = country;
        rule.version = version;
        return rule;
    }

    private Object setAge(CGUserAgeInfo info) throws Exception {
        // The listener gets one value: null on success, or the CGError.
        manager.setAgeInfo(info, results::add);
        return await();
    }

    private Object setCustom(CGUserAgeInfo info) throws Exception {
        manager.setCustomRuleAgeInfo(info, new SetCustomRuleAgeInfoListener() {
            @Override
            public void onSetCustomRuleAgeInfoSuccess(boolean isAdult) {
                results.add(isAdult);
            }

            @Override
            public void onSetCustomRuleAgeInfoFailed(CGError error) {
                results.add(error);
            }
        });
        return await();
    }

    private Object email(String address) throws Exception {
        manager.sendAccreditEmail(address, results::add);
        return await();
    }

    private Object ruleUrl(CGUserAgeRuleInfo rule) {
        manager.requestAgeRuleDataUrl(rule, new RequestAgeRuleDataUrlListener() {
            @Override
            public void onRequestAgeRuleDataUrlSuccess(String url) {
                results.add(url);
            }

            @Override
            public void onRequestAgeRuleDataUrlFailed(CGError error) {
                results.add(error);
            }
        });
        // The rule URL answer comes back within the call, so the value is taken at once without
        // waiting.
        return results.remove(0);
    }

    private Object await() throws InterruptedException {
        // Up to 500 polls of 10 ms each. Exactly one result must arrive, so a second callback
        // fails the test.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void setAgeInfoStoresServerAnswerOnce() throws Exception {
        // Tag 1 stores adult 0, age tag 1 and parents-authorized 0. restoreFromLocal reads the
        // same values back, and a second set fails because the tag is already set.
        assertNull(setAge(age(1, null, null)));
        assertEquals(0, manager.getAdult());
        assertEquals(1, manager.getAgeTag());
        assertEquals(0, manager.getParentsAuthorized());
        manager.restoreFromLocal();
        assertEquals(0, manager.getAdult());
        assertEquals(1, manager.getAgeTag());
        assertEquals(0, manager.getParentsAuthorized());
        assertEquals(CGError.SetAgeTagAlreadySet, setAge(age(2, null, null)));
    }

    @Test
    public void invalidInputsAreRejected() throws Exception {
        // Tag 0 is rejected, as are an empty country and the version "1", while "1.0" passes. An
        // empty user id counts as logged out for both calls.
        assertEquals(CGError.InvalidAgeTag, setAge(age(0, null, null)));
        assertEquals(CGError.InvalidCountryCode, setCustom(age(1, "", "1.0")));
        assertEquals(CGError.InvalidAgeRuleVersion, setCustom(age(1, "US", "1")));
        ContextConstantUtils.setUserId("");
        assertEquals(CGError.UserNotLoggedIn, setAge(age(1, null, null)));
        assertEquals(CGError.UserNotLoggedIn, setCustom(age(1, "US", "1.0")));
    }

    @Test
    public void setCustomRuleAgeInfoReportsAdult() throws Exception {
        // Tag 2 reports an adult and tag 1 a minor. The info is cleared and the user switched
        // between calls because a tag can be set only once.
        assertEquals(true, setCustom(age(2, "US", "1.0")));
        manager.clearMinorPrivacyInfo();
        ContextConstantUtils.setUserId("player2");
        assertEquals(false, setCustom(age(1, "US", "1.0")));
    }

    @Test
    public void sendAccreditEmail() throws Exception {
        // The address format is checked first. With no age set, sending is not allowed at all.
        assertEquals(CGError.WrongEmail, email("not-an-email"));
        assertEquals(CGError.SendParentsAuthEmailNotAllowed, email("mom@example.com"));
        // Held as a minor locally only: the server refuses, and its own code comes through.
        manager.setMinorPrivacyInfo(0, 1, 0);
        assertEquals(PrivacyServerStandIn.ERR_EMAIL_NOT_ALLOWED, ((CGError) email("mom@example.com")).getErrCode());
        manager.clearMinorPrivacyInfo();
        // Once tag 1 is set through the server, the same address is accepted.
        assertNull(setAge(age(1, null, null)));
        assertNull(email("mom@example.com"));
    }

    @Test
    public void requestAgeRuleDataUrl() throws Exception {
        // Without CDN config the call fails. With it, the URL is built as
        // base/age_compliance/environment/package/version/COUNTRY.json, with the country
        // upper-cased from "us" to "US".
        assertEquals(CGError.InvalidAgeRuleInitialization, ruleUrl(rule("us", "1.2")));
        ContextConstantUtils.setNormalKV("core_fpcs_cdn_config", new JSONObject().put("age_compliance", "https://cdn.test"));
        RuntimeConstantsUtils.setEnvironment("sandbox");
        assertEquals("https://cdn.test/age_compliance/sandbox/com.cynono.global/1.2/US.json", ruleUrl(rule("us", "1.2")));
    }

    @Test
    public void serverDownGivesSetAgeTagFailed() throws Exception {
        server.stop();
        // When the server is unreachable, the tag is not stored and stays 0.
        assertEquals(CGError.SetAgeTagFailed, setAge(age(1, null, null)));
        assertEquals(0, manager.getAgeTag());
    }
}
