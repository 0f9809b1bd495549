package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: a code, a message and an optional extra detail. The constants are shared
 * instances; callers set the extra on them before handing them on. A request failure that
 * carries no server code is made with code 0, and a server's own code is carried through.
 */
public class CGError {
    public static final CGError UserNotLoggedIn = new CGError(1001, "User not logged in");

    public static final CGError AdmobLoadingAdFail = new CGError(2001, "Admob loading ad failed");
    public static final CGError AdmobShowAdFail = new CGError(2002, "Admob showing ad failed");
    public static final CGError AdmobShowAdFailNotLogin = new CGError(2003, "Admob showing ad failed, user not logged in");
    public static final CGError AdShowBeforeAdLoaded = new CGError(2004, "Ad shown before it was loaded");
    public static final CGError AdUnsupportedAdType = new CGError(2005, "Unsupported ad type");
    public static final CGError AdPreloadFailed = new CGError(2006, "Ad preload failed");
    public static final CGError AdPreloadUnitIdEmpty = new CGError(2007, "Ad preload unit id is empty");
    public static final CGError AdPreloadBufferSizeUnset = new CGError(2008, "Ad preload buffer size is not set");

    public static final CGError SetAgeTagFailed = new CGError(3001, "Setting the age tag failed");
    public static final CGError SetAgeTagAlreadySet = new CGError(3002, "The age tag is already set");
    public static final CGError InvalidAgeTag = new CGError(3003, "Invalid age tag");
    public static final CGError WrongEmail = new CGError(3004, "Wrong email address");
    public static final CGError SendParentsAuthEmailFailed = new CGError(3005, "Sending the guardian email failed");
    public static final CGError SendParentsAuthEmailNotAllowed = new CGError(3006, "Sending the guardian email is not allowed");
    public static final CGError InvalidAgeRuleVersion = new CGError(3007, "Invalid age rule version");
    public static final CGError InvalidAgeRuleInitialization = new CGError(3008, "Age rule config is not initialized");
    public static final CGError InvalidCountryCode = new CGError(3009, "Invalid country code");

    public static final CGError CGErrorCheckEligibleForAgeFeaturesFailed = new CGError(3101, "Checking eligibility for age features failed");
    public static final CGError CGErrorGetAgeComplianceFailed = new CGError(3102, "Getting age compliance failed");
    public static final CGError CGErrorGetAgeComplianceNotSetup = new CGError(3103, "Age compliance is not set up");
    public static final CGError CGErrorGetAgeComplianceNotSupported = new CGError(3104, "Age compliance is not supported");
    public static final CGError CGErrorGetAgeComplianceOutOfRegion = new CGError(3105, "User is out of the age compliance region");
    public static final CGError CGErrorRequestGlobalComplianceAuthInfoFailed = new CGError(3106, "Requesting compliance auth info failed");

    public static final CGError UnlockAchievementFailed = new CGError(4001, "Unlocking achievement failed");
    public static final CGError IncrementAchievementFailed = new CGError(4002, "Incrementing achievement failed");
    public static final CGError SetAchievementStepsFailed = new CGError(4003, "Setting achievement steps failed");
    public static final CGError RevealHiddenAchievementFailed = new CGError(4004, "Revealing hidden achievement failed");
    public static final CGError LoadAchievementDataFailed = new CGError(4005, "Loading achievement data failed");
    public static final CGError OpenAchievementUIFailed = new CGError(4006, "Opening achievement UI failed");

    private final int errCode;
    private final String errMsg;
    private volatile String extra;

    public CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * A new error with the code and message of the given one and no extra, so that an extra set
     * on it does not stay on a shared constant.
     */
    public CGError(CGError error) {
        this(error.errCode, error.errMsg);
    }

    public int getErrCode() {
        return errCode;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * The code, message and extra as one JSON object, e.g. {"code":3004,"message":"...","extra":""}.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
            json.put("extra", extra == null ? "" : extra);
        } catch (JSONException e) {
            // put only throws for non-finite numbers; none are put here.
        }
        return json.toString();
    }
}
