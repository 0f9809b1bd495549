/*
 * Keeps a user's minor-privacy state (adult status, age tag and consent status) in three volatile
 * ints mirrored in local storage, behind one lazily built instance. setAgeInfo and
 * setCustomRuleAgeInfo validate input, need a logged-in user and refuse once a positive age tag is
 * stored. They then call requestReportingAge, which sends a reporting_age request and saves the
 * reply through setMinorPrivacyInfo. sendAccreditEmail reads stored state to decide whether a
 * guardian email may be requested, and requestAgeRuleDataUrl only builds a rule-file address from
 * config. The fields hold defaults until restoreFromLocal or a setter runs.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyRequestHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CGAgeInfoManager implements CGMinorPrivacyService {
    private static final String TAG = "CGAgeInfoManager";
    /**
     * Used for adult when nothing is stored or the server omits adult_status; sendAccreditEmail
     * treats -1 with an age tag of 1 as a minor, while 0 means minor outright.
     */
    public static final int DEFAULT_ADULT = -1;
    /**
     * Used for the age tag when none is stored; any stored value above this makes setAgeInfo and
     * setCustomRuleAgeInfo refuse to report again.
     */
    public static final int DEFAULT_AGE_TAG = 0;
    /**
     * Used for consent when none is stored or returned; sendAccreditEmail sends only when a
     * minor's stored value differs from 1, so this default blocks sending.
     */
    public static final int DEFAULT_PARENTS_AUTHORIZED = 1;
    /**
     * Request parameter names added to the reporting_age and send_accredit_email calls.
     */
    private static final String KEY_AGE = "age";
    private static final String KEY_AGE_VERSION = "age_version";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_GUARDIAN_EMAIL = "guardian_email";
    private static final String KEY_LANGUAGE_CODE = "language_code";

    /**
     * In-memory copies of the stored values, volatile so a write made on one thread is seen by
     * readers on others.
     */
    private volatile int adult = DEFAULT_ADULT;
    private volatile int parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;
    private volatile int ageTag = DEFAULT_AGE_TAG;

    /**
     * A user counts as logged in when the context holds a non-empty user id; the same id is sent
     * as fpid in every request here.
     */
    private static boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(ContextConstantUtils.getUserId());
    }

    /**
     * Holder-class idiom: the instance is built when getInstance first loads this class, and class
     * initialisation makes that thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final CGAgeInfoManager INSTANCE = new CGAgeInfoManager();
    }

    private CGAgeInfoManager() {
    }

    public static CGAgeInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reloads all three fields from storage, falling back to the defaults for missing keys;
     * nothing else copies storage into the fields, so the getters return defaults until this or a
     * setter runs.
     */
    public void restoreFromLocal() {
        Context context = ContextConstantUtils.getActiveContext();
        ageTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
        parentsAuthorized = LocalStorageUtils.retrieveInt(context, "CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);
        adult = LocalStorageUtils.retrieveInt(context, "CGSDK_adult_tag", DEFAULT_ADULT);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("CGAgeInfoManager.restoreFromLocal ageTag:%s,parentsAuthorized:%s,adult:%s", ageTag, parentsAuthorized, adult))
                .build());
    }

    /**
     * Reports a user-chosen age tag; the delegate gets null on success or one CGError otherwise,
     * and each path calls it at most once.
     */
    public void setAgeInfo(final CGUserAgeInfo info, final SetAgeInfoDelegate delegate) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo start %s", info));
        // A null info or an age tag below 1 fails with InvalidAgeTag before the login check, so
        // ageTag 0 is rejected even for a logged-in user.
        if (info != null && info.ageTag >= 1) {
            // This failure goes to the delegate without a rum log, unlike the other failures in
            // this method.
            if (!isUserLoggedIn()) {
                if (delegate != null) {
                    delegate.onSetAgeInfoDelegate(CGError.UserNotLoggedIn);
                }

            } else {
                // Reads storage rather than the ageTag field, so the guard works even if
                // restoreFromLocal has not run; any stored value above 0, e.g. 2 from an earlier
                // report, blocks a second report.
                if (LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", DEFAULT_AGE_TAG) > 0) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                            .methodName("setAgeInfo")
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("setAgeInfo error:" + CGError.SetAgeTagAlreadySet.toJsonString())
                            .build());
                    if (delegate != null) {
                        delegate.onSetAgeInfoDelegate(CGError.SetAgeTagAlreadySet);
                    }

                } else {
                    // By the time onSuccess runs, requestReportingAge has already saved the
                    // server's values; only the fact of success is passed on.
                    this.requestReportingAge(info, new ReportingAgeCallback() {
                        @Override
                        public void onSuccess(int adult, int ageTag, int parentsAuthorized) {
                            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo onSuccess %s", info.ageTag));
                            if (delegate != null) {
                                delegate.onSetAgeInfoDelegate(null);
                            }

                        }

                        @Override
                        public void onError(CGError err) {
                            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo onError:%s", err.toJsonString()));
                            if (delegate != null) {
                                delegate.onSetAgeInfoDelegate(err);
                            }

                        }
                    });
                }
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .methodName("setAgeInfo")
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("setAgeInfo error:" + CGError.InvalidAgeTag.toJsonString())
                    .build());
            if (delegate != null) {
                delegate.onSetAgeInfoDelegate(CGError.InvalidAgeTag);
            }

        }
    }

    /**
     * Same flow as setAgeInfo with extra checks on ageRuleInfo, and the listener is told whether
     * the server judged the user adult.
     */
    public void setCustomRuleAgeInfo(final CGUserAgeInfo info, final SetCustomRuleAgeInfoListener listener) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CGAgeInfoManager.setCustomRuleAgeInfo start " + info);
        if (info != null && info.ageTag >= 1) {
            // Rule info is optional: when null, both checks are skipped and the request carries
            // only the age. When present, the country code must be non-empty and the version must
            // contain a dot, checked in that order, each failure returning at once.
            if (info.ageRuleInfo != null) {
                String countryCode = info.ageRuleInfo.countryCode;
                if (TextUtils.isEmpty(countryCode)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                            .methodName("setCustomRuleAgeInfo")
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("setCustomRuleAgeInfo error:" + CGError.InvalidCountryCode.toJsonString())
                            .build());
                    if (listener != null) {
                        listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidCountryCode);
                    }

                    return;
                }

                String version = info.ageRuleInfo.version;
                // A version such as "1.0" passes, while "1", an empty string or null fails with
                // InvalidAgeRuleVersion.
                if (!containsDot(version)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                            .methodName("setCustomRuleAgeInfo")
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("setCustomRuleAgeInfo error:" + CGError.InvalidAgeRuleVersion.toJsonString())
                            .build());
                    if (listener != null) {
                        listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidAgeRuleVersion);
                    }

                    return;
                }
            }

            // Rule input is validated before login, so a bad country or version is reported even
            // for a logged-out user.
            if (!isUserLoggedIn()) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                        .methodName("setCustomRuleAgeInfo")
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .logs("setCustomRuleAgeInfo error:" + CGError.UserNotLoggedIn.toJsonString())
                        .build());
                if (listener != null) {
                    listener.onSetCustomRuleAgeInfoFailed(CGError.UserNotLoggedIn);
                }

            } else {
                // Same stored-tag guard as setAgeInfo, read from storage and not from the field.
                if (LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", DEFAULT_AGE_TAG) > 0) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                            .methodName("setCustomRuleAgeInfo")
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("setCustomRuleAgeInfo error:" + CGError.SetAgeTagAlreadySet.toJsonString())
                            .build());
                    if (listener != null) {
                        listener.onSetCustomRuleAgeInfoFailed(CGError.SetAgeTagAlreadySet);
                    }

                } else {
                    this.requestReportingAge(info, new ReportingAgeCallback() {
                        @Override
                        public void onSuccess(int adult, int ageTag, int parentsAuthorized) {
                            if (listener != null) {
                                // Only an adult_status of exactly 1 counts as adult; 0, the
                                // default -1 from a missing field, or any other value gives false.
                                boolean isAdult = 1 == adult;
                                listener.onSetCustomRuleAgeInfoSuccess(isAdult);
                            }

                        }

                        @Override
                        public void onError(CGError err) {
                            if (listener != null) {
                                listener.onSetCustomRuleAgeInfoFailed(err);
                            }

                        }
                    });
                }
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .methodName("setCustomRuleAgeInfo")
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("setCustomRuleAgeInfo error:" + CGError.InvalidAgeTag.toJsonString())
                    .build());
            if (listener != null) {
                listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidAgeTag);
            }

        }
    }

    /**
     * Asks the server to email a guardian for consent, only for a logged-in minor whose stored
     * consent status is not 1; the callback gets null on success.
     */
    public void sendAccreditEmail(final String email, final CallbackWithError callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail start %s", email));
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .methodName("sendAccreditEmail")
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("sendAccreditEmail error:" + CGError.UserNotLoggedIn.toJsonString())
                    .build());
            if (callback != null) {
                callback.callbackWithError(CGError.UserNotLoggedIn);
            }

        } else if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Reached only for a logged-in user with a non-null email matching the platform
            // EMAIL_ADDRESS pattern; a bad email gets WrongEmail after the login check.
            Context context = ContextConstantUtils.getActiveContext();
            // Reads storage rather than the fields, so the decision reflects the last saved server
            // answer even before restoreFromLocal.
            int adult = LocalStorageUtils.retrieveInt(context, "CGSDK_adult_tag", DEFAULT_ADULT);
            int ageTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
            int parentsAuthorized = LocalStorageUtils.retrieveInt(context, "CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);
            // Minor when adult is 0, or when adult is unknown (-1) and the age tag is 1; with
            // adult -1 and tag 2 the user is not treated as a minor, since && binds tighter than
            // ||.
            boolean isMinor = adult == 0 || adult == -1 && ageTag == 1;
            // Minors whose consent is already 1, and non-minors, both get
            // SendParentsAuthEmailNotAllowed without any request.
            if (isMinor && parentsAuthorized != 1) {
                Map<String, String> params = new HashMap<>();
                params.put("method", "send_accredit_email");
                params.put("game_id", ContextConstantUtils.getGameId());
                params.put("fpid", ContextConstantUtils.getUserId());
                params.put(KEY_LANGUAGE_CODE, LanguageResourceUtils.getGameLanguageCode());
                params.put(KEY_GUARDIAN_EMAIL, email);
                CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail onSuccess %s", email));
                        if (callback != null) {
                            callback.callbackWithError(null);
                        }

                    }

                    @Override
                    public void onError(CGError err) {
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail onError:%s", err.toJsonString()));
                        // A zero error code is replaced with SendParentsAuthEmailFailed; non-zero
                        // server errors pass through unchanged.
                        err = err.getErrCode() == 0 ? CGError.SendParentsAuthEmailFailed : err;
                        if (callback != null) {
                            callback.callbackWithError(err);
                        }

                    }
                });
            } else if (callback != null) {
                callback.callbackWithError(CGError.SendParentsAuthEmailNotAllowed);
            }

        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .methodName("sendAccreditEmail")
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("sendAccreditEmail error:" + CGError.WrongEmail.toJsonString())
                    .build());
            if (callback != null) {
                callback.callbackWithError(CGError.WrongEmail);
            }

        }
    }

    /**
     * Builds the address of an age-rule JSON file from config and context values and hands it to
     * the listener without fetching it. With a null listener it returns at once and logs nothing.
     */
    public void requestAgeRuleDataUrl(CGUserAgeRuleInfo info, RequestAgeRuleDataUrlListener listener) {
        if (listener == null) {
            return;
        }

        // The country code is checked before the version, so a null info or an empty country
        // yields InvalidCountryCode even when the version is also bad.
        if (info != null && !TextUtils.isEmpty(info.countryCode)) {
            String version = info.version;
            if (!containsDot(version)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                        .methodName("requestAgeRuleDataUrl")
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .logs("requestAgeRuleDataUrl error:" + CGError.InvalidAgeRuleVersion.toJsonString())
                        .build());
                listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleVersion);
            } else {
                // The CDN base comes from the core_fpcs_cdn_config entry; a missing entry, one
                // that is not a JSONObject, or an empty age_compliance host all give
                // InvalidAgeRuleInitialization.
                Object config = ContextConstantUtils.getNormalKV("core_fpcs_cdn_config");
                JSONObject jsonObject = config instanceof JSONObject ? (JSONObject) config : null;
                if (jsonObject == null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                            .methodName("requestAgeRuleDataUrl")
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("requestAgeRuleDataUrl error, config is null :" + CGError.InvalidAgeRuleInitialization.toJsonString())
                            .build());
                    listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleInitialization);
                } else {
                    String host = jsonObject.optString("age_compliance");
                    if (TextUtils.isEmpty(host)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                                .methodName("requestAgeRuleDataUrl")
                                .logLevel(CGLog.LogLevel.e)
                                .logType(CGLog.LogType.rum)
                                .logs("requestAgeRuleDataUrl jsonObject is null:" + CGError.InvalidAgeRuleInitialization.toJsonString())
                                .build());
                        listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleInitialization);
                    } else {
                        String environment = RuntimeConstantsUtils.getEnvironment();
                        String gameId = ContextConstantUtils.getGameId();
                        // Upper-cased with Locale.ROOT so the path does not vary with the device
                        // locale.
                        String countryCode = info.countryCode.toUpperCase(Locale.ROOT);
                        // Example: host H, environment E, game 12, version 1.0 and country "us"
                        // give H/age_compliance/E/12/1.0/US.json.
                        String url = String.format("%s/age_compliance/%s/%s/%s/%s.json", host, environment, gameId, version, countryCode);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                                .methodName("requestAgeRuleDataUrl")
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .logs("requestAgeRuleDataUrl url:" + url)
                                .build());
                        listener.onRequestAgeRuleDataUrlSuccess(url);
                    }
                }
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl")
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl error:" + CGError.InvalidCountryCode.toJsonString())
                    .build());
            listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidCountryCode);
        }
    }

    /**
     * Writes all three values to storage and then to the fields; requestReportingAge uses this to
     * save each successful server reply.
     */
    @Override
    public void setMinorPrivacyInfo(int adult, int ageTag, int parentsAuthorized) {
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.save(context, "CGSDK_adult_tag", adult);
        LocalStorageUtils.save(context, "CGSDK_age_tag", ageTag);
        LocalStorageUtils.save(context, "CGSDK_parents_authorized", parentsAuthorized);
        this.adult = adult;
        this.ageTag = ageTag;
        this.parentsAuthorized = parentsAuthorized;
    }

    @Override
    public void clearMinorPrivacyInfo() {
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.wipe(context, "CGSDK_age_tag");
        LocalStorageUtils.wipe(context, "CGSDK_parents_authorized");
        LocalStorageUtils.wipe(context, "CGSDK_adult_tag");
        this.adult = DEFAULT_ADULT;
        this.ageTag = DEFAULT_AGE_TAG;
        this.parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;
    }

    public int getAdult() {
        return this.adult;
    }

    /**
     * Storage is written before the field, so storage already holds the new value by the time a
     * reader can see it in the field.
     */
    public void setAdult(int adult) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_adult_tag", adult);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("CGAgeInfoManager.setAdult sdk_adult_status:%s", adult))
                .build());
        this.adult = adult;
    }

    public int getAgeTag() {
        return this.ageTag;
    }

    /**
     * Storing a value above 0 here also makes setAgeInfo and setCustomRuleAgeInfo refuse later
     * reports with SetAgeTagAlreadySet.
     */
    public void setAgeTag(int ageTag) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("CGAgeInfoManager.setAgeTag ageTag:%s", ageTag))
                .build());
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", ageTag);
        this.ageTag = ageTag;
    }

    public int getParentsAuthorized() {
        return this.parentsAuthorized;
    }

    public void setParentsAuthorized(int parentsAuthorized) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("CGAgeInfoManager.setParentsAuthorized parentsAuthorized:%s", parentsAuthorized))
                .build());
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", parentsAuthorized);
        this.parentsAuthorized = parentsAuthorized;
    }

    /**
     * Sends game id, user id as fpid and the age tag as age. country_code and age_version are
     * added only for a non-empty country and a dotted version, so an invalid value is left out
     * rather than sent.
     */
    private void requestReportingAge(CGUserAgeInfo info, ReportingAgeCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reporting_age");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put(KEY_AGE, String.valueOf(info.ageTag));
        if (info.ageRuleInfo != null) {
            if (!TextUtils.isEmpty(info.ageRuleInfo.countryCode)) {
                params.put(KEY_COUNTRY_CODE, info.ageRuleInfo.countryCode);
            }

            String version = info.ageRuleInfo.version;
            if (containsDot(version)) {
                params.put(KEY_AGE_VERSION, version);
            }
        }

        CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.requestReportingAge onSuccess %s", info.ageTag));
                // Each status falls back to its default when the response is null or lacks the
                // field; a reply without consent_status, for instance, stores 1.
                int adult = DEFAULT_ADULT;
                if (json != null) {
                    adult = json.optInt("adult_status", DEFAULT_ADULT);
                }

                int ageTag = DEFAULT_AGE_TAG;
                if (json != null) {
                    ageTag = json.optInt("age_phase", DEFAULT_AGE_TAG);
                }

                int parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;
                if (json != null) {
                    parentsAuthorized = json.optInt("consent_status", DEFAULT_PARENTS_AUTHORIZED);
                }

                // Saved before the callback so a success handler reading the getters or storage
                // already sees the new state.
                CGAgeInfoManager.this.setMinorPrivacyInfo(adult, ageTag, parentsAuthorized);
                if (callback != null) {
                    callback.onSuccess(adult, ageTag, parentsAuthorized);
                }

            }

            @Override
            public void onError(CGError err) {
                // A zero error code becomes SetAgeTagFailed so callers get a specific error; other
                // codes pass through unchanged.
                err = err.getErrCode() == 0 ? CGError.SetAgeTagFailed : err;
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.requestReportingAge onError:%s", err.toJsonString()));
                if (callback != null) {
                    callback.onError(err);
                }

            }
        });
    }

    /**
     * True only for a non-null string holding at least one dot; this is the only format check
     * applied to rule versions.
     */
    private static boolean containsDot(String s) {
        return s != null && s.contains(".");
    }

    /**
     * Carries the three parsed status values, or an error, from requestReportingAge back to
     * setAgeInfo and setCustomRuleAgeInfo.
     */
    private interface ReportingAgeCallback {
        void onSuccess(int adult, int ageTag, int parentsAuthorized);

        void onError(CGError error);
    }
}
