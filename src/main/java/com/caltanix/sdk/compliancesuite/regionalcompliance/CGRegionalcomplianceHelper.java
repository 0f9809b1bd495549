/*
 * Fetches age signals from Google Play's Age Signals API and turns them into SDK results for three
 * public calls: an eligibility check, an age compliance info request and an auth info request.
 * Every call goes through requestAgeSignals. It builds a Play manager from the active context, or
 * a fake manager from test data stored by setTestAgeComplianceInfo, and maps Play failures to
 * CGError codes. getAgeComplianceInfo caches the raw result in a volatile field that
 * requestGlobalComplianceAuthInfo reuses, and onUserLogout clears it. The static date helpers
 * convert between Date and "yyyy-MM-dd HH:mm:ss" strings in the system zone.
 */
package com.caltanix.sdk.compliancesuite.regionalcompliance;

import android.content.Context;
import android.os.Build;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeComplianceResult;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeSignals;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class CGRegionalcomplianceHelper extends BaseComplianceSuiteHelper {
    /**
     * Passed with the tag into every report log built in this class.
     */
    public static final String MODULE_NAME = "Regionalcompliance";
    private static final String TAG = "CGRegionalcomplianceHelper";
    private static final String ENABLE_KEY = "enable";
    /**
     * Stamped as the signal source on each CGGlobalAgeComplianceResult that getAgeComplianceInfo
     * builds.
     */
    private static final String SIGNAL_SOURCE = "google-play";
    /**
     * Last raw result stored by getAgeComplianceInfo and read by requestGlobalComplianceAuthInfo.
     * It is volatile because the task's success listener writes it and the caller's thread reads
     * it; onUserLogout resets it to null.
     */
    private volatile AgeSignalsResult mSignalsResult;
    
    // 测试数据存储
    private CGGlobalAgeComplianceResult testComplianceResult = null;
    /**
     * While this field or testComplianceResult is non-null, each request goes to a fake manager
     * instead of Play. testError wins when both are set, and both stay in force until a later
     * setTestAgeComplianceInfo call replaces them.
     */
    private CGError testError = null;

    /**
     * The JVM initializes this nested class, and so creates the single instance, on the first
     * getInstance call. Class initialization runs once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final CGRegionalcomplianceHelper INSTANCE = new CGRegionalcomplianceHelper();
    }
    
    private CGRegionalcomplianceHelper() {
    }
    
    public static CGRegionalcomplianceHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    @Override
    public void initialize(JSONObject config) throws Exception {
        // A null config leaves moduleInitialized unchanged, while a config without an "enable" key
        // sets it to false, because optBoolean defaults to false.
        if (config != null) {
            moduleInitialized = config.optBoolean(ENABLE_KEY);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".initialize. AgeSignals version:0.0.3")
            .build());
    }

    // not supported error codes returned by AgeSignalsManager
    private final Set<Integer> notSupportedCodes = new HashSet<>(Arrays.asList(
            AgeSignalsErrorCode.API_NOT_AVAILABLE,
            AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND,
            AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND,
            AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE,
            AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED,
            AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED
    ));

    /**
     * Codes in notSupportedCodes mean the device cannot serve age signals at all, because the Play
     * Store or Play services are missing, outdated or unreachable, or the API is unavailable.
     * requestAgeSignals maps them to CGErrorGetAgeComplianceNotSupported instead of the generic
     * failure.
     */
    private boolean isNotSupported(int code) {
        return notSupportedCodes.contains(code);
    }

    /**
     * Bridge between requestAgeSignals and the public entry points: each request ends in one call
     * of either method, and every caller still checks a successful result for null.
     */
    public interface AgeComplianceCallback {
        void onSuccess(AgeSignalsResult result);
        void onFailed(CGError error);
    }

    public interface CheckEligibleForAgeFeaturesCallback {
        /**
         * check result.
         * @param isEligible true when the age signals result carries a user status, false otherwise.
         */
        void onCheckEligibleForAgeFeaturesSuccess(boolean isEligible);
        void onCheckEligibleForAgeFeaturesFailed(CGError error);
    }

    /**
     * Success is reported only when Play returns a user status other than null and UNKNOWN; every
     * other outcome arrives through onGetAgeComplianceInfoFailed.
     */
    public interface GetAgeComplianceInfoCallback {
        void onGetAgeComplianceInfoSuccess(CGGlobalAgeComplianceResult result);
        void onGetAgeComplianceInfoFailed(CGError error);
    }
    
    /**
     * Follows the same outcome rules as getAgeComplianceInfo, but the success value is a
     * CGAgeComplianceAuthInfo built from the cached or freshly requested result.
     */
    public interface RequestGlobalComplianceAuthInfoCallback {
        void onRequestGlobalComplianceAuthInfoSuccess(CGAgeComplianceAuthInfo authInfo);
        void onRequestGlobalComplianceAuthInfoFailed(CGError error);
    }

    /**
     * Always asks Play again and never reads or writes the cached result, so calling it does not
     * change what requestGlobalComplianceAuthInfo sees.
     */
    public void checkEligibleForAgeFeatures(final CheckEligibleForAgeFeaturesCallback callback) {
        // Without a callback there is nobody to report to, so no request is made and only a log
        // line remains.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                .logLevel(CGLog.LogLevel.d)
                .logs(TAG + ".checkEligibleForAgeFeatures callback is null")
                .build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".checkEligibleForAgeFeatures start")
            .build());
        requestAgeSignals(new AgeComplianceCallback() {
            @Override
            public void onSuccess(AgeSignalsResult result) {
                // A null result is reported as a failure, not as "not eligible", so callers can
                // tell a missing answer apart from an out-of-region user.
                if (result == null) {
                    callback.onCheckEligibleForAgeFeaturesFailed(CGError.CGErrorCheckEligibleForAgeFeaturesFailed);
                    return;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(TAG + ".checkEligibleForAgeFeatures onCheckEligibleForAgeFeaturesSuccess:" + (result.userStatus() != null))
                    .build());
                // Eligibility only means that a user status is present. UNKNOWN counts as
                // eligible here even though getAgeComplianceInfo reports it as NotSetup.
                callback.onCheckEligibleForAgeFeaturesSuccess(result.userStatus() != null);
            }

            @Override
            public void onFailed(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(TAG + ".checkEligibleForAgeFeatures onCheckEligibleForAgeFeaturesFailed:" + error.toJsonString())
                    .build());
                // Failures from requestAgeSignals pass through unchanged, including the
                // NotSupported error for devices without usable Play components.
                callback.onCheckEligibleForAgeFeaturesFailed(error);
            }
        });
    }

    private void updateSignalsResult(AgeSignalsResult result) {
        mSignalsResult = result;
    }

    /**
     * The cache is written only from this method's onSuccess, so a failed request keeps whatever
     * result was cached before.
     */
    public void getAgeComplianceInfo(final GetAgeComplianceInfoCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                .logLevel(CGLog.LogLevel.d)
                .logs(TAG + ".getAgeComplianceInfo callback is null")
                .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".getAgeComplianceInfo start")
            .build());

        requestAgeSignals(new AgeComplianceCallback() {
            @Override
            public void onSuccess(AgeSignalsResult result) {
                // The result is cached before any branching, so out-of-region and UNKNOWN results
                // are cached too and requestGlobalComplianceAuthInfo later reports the same errors
                // from the cache. Only a null result leaves the cache empty and forces a fresh
                // request.
                updateSignalsResult(result);
                if (result == null) {
                    callback.onGetAgeComplianceInfoFailed(CGError.CGErrorGetAgeComplianceFailed);
                } else {
                    // userStatus is checked for null first, so the comparison with UNKNOWN never
                    // unboxes null.
                    if (result.userStatus() == null) {
                        callback.onGetAgeComplianceInfoFailed(CGError.CGErrorGetAgeComplianceOutOfRegion);
                    } else if (result.userStatus() == AgeSignalsVerificationStatus.UNKNOWN) {
                        callback.onGetAgeComplianceInfoFailed(CGError.CGErrorGetAgeComplianceNotSetup);
                    } else {
                        // Only statuses other than null and UNKNOWN reach this branch, so the
                        // built result always carries a real status.
                        CGGlobalAgeComplianceResult complianceResult = new CGGlobalAgeComplianceResult();
                        complianceResult.setSignalSource(SIGNAL_SOURCE);

                        CGGlobalAgeSignals ageSignals = new CGGlobalAgeSignals();
                        ageSignals.setInstallID(result.installId());
                        ageSignals.setUserStatus(result.userStatus());
                        // The approval date becomes a "yyyy-MM-dd HH:mm:ss" string in the system
                        // zone, or null when Play gives no date.
                        ageSignals.setSignificantDate(toYMD(result.mostRecentApprovalDate()));
                        complianceResult.setAgeSignals(ageSignals);

                        // A missing bound is reported as 0, the same value as a real bound of 0.
                        // For example, ageLower null and ageUpper 17 give bounds 0 and 17.
                        complianceResult.setLowerBound(result.ageLower() == null ? 0 : result.ageLower());
                        complianceResult.setUpperBound(result.ageUpper() == null ? 0 : result.ageUpper());
                        callback.onGetAgeComplianceInfoSuccess(complianceResult);
                    }
                }
            }

            @Override
            public void onFailed(CGError error) {
                // No logging is needed here, because every failure path in requestAgeSignals logs
                // before calling onFailed.
                callback.onGetAgeComplianceInfoFailed(error);
            }
        });
    }

    /**
     * Answers from the cached result without a new Play call when getAgeComplianceInfo has stored
     * one. Otherwise it requests signals but does not store the answer, so repeated calls keep
     * asking Play until getAgeComplianceInfo fills the cache.
     */
    public void requestGlobalComplianceAuthInfo(final RequestGlobalComplianceAuthInfoCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                .logLevel(CGLog.LogLevel.d)
                .logs(TAG + ".RequestGlobalComplianceAuthInfo callback is null")
                .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".RequestGlobalComplianceAuthInfo start")
            .build());

        // The volatile field is read once into a local, so the null check and the use see the same
        // value even if onUserLogout clears the field in between.
        AgeSignalsResult signalsResult = mSignalsResult;
        if (signalsResult != null) {
            callbackRequestGlobalComplianceAuthInfo(signalsResult, callback);
        } else {
            requestAgeSignals(new AgeComplianceCallback() {
                @Override
                public void onSuccess(AgeSignalsResult result) {
                    // Null results are passed on too, and callbackRequestGlobalComplianceAuthInfo
                    // turns them into this method's own failure code.
                    callbackRequestGlobalComplianceAuthInfo(result, callback);
                }

                @Override
                public void onFailed(CGError error) {
                    callback.onRequestGlobalComplianceAuthInfoFailed(error);
                }
            });
        }
    }


    /**
     * 设置测试用的年龄合规结果或错误
     */
    public void setTestAgeComplianceInfo(CGGlobalAgeComplianceResult complianceResult, CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".setTestAgeComplianceInfo complianceResult:" + complianceResult + ",error:" + (error==null? "null" : error.toJsonString()))
            .build());
        // Both fields are replaced on every call, so passing nulls for both ends test mode and
        // later requests go to Play again.
        testComplianceResult = complianceResult;
        testError = error;
    }

    /**
     * Applies the same status checks as getAgeComplianceInfo and reuses its OutOfRegion and
     * NotSetup codes, so a cached result and a fresh one give the same errors. Only a null result
     * gets the separate CGErrorRequestGlobalComplianceAuthInfoFailed code.
     */
    private void callbackRequestGlobalComplianceAuthInfo(AgeSignalsResult result, final RequestGlobalComplianceAuthInfoCallback callback) {
        if (result == null) {
            callback.onRequestGlobalComplianceAuthInfoFailed(CGError.CGErrorRequestGlobalComplianceAuthInfoFailed);
        } else {
            if (result.userStatus() == null) {
                callback.onRequestGlobalComplianceAuthInfoFailed(CGError.CGErrorGetAgeComplianceOutOfRegion);
            } else if (result.userStatus() == AgeSignalsVerificationStatus.UNKNOWN) {
                callback.onRequestGlobalComplianceAuthInfoFailed(CGError.CGErrorGetAgeComplianceNotSetup);
            } else {
                callback.onRequestGlobalComplianceAuthInfoSuccess(createAgeComplianceAuthInfo(result));
            }
        }
    }

    /**
     * Reached only after the status is known to be non-null and not UNKNOWN, so the 0 fallback for
     * userStatus is not hit from this class.
     */
    private CGAgeComplianceAuthInfo createAgeComplianceAuthInfo(AgeSignalsResult result) {
        CGAgeComplianceAuthInfo authInfo = new CGAgeComplianceAuthInfo();
        authInfo.userStatus = result.userStatus() == null ? 0 : result.userStatus();
        // significantUpdate is 1 only while a supervised approval is pending or denied; every
        // other status gives 0.
        if (result.userStatus() == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING
                || result.userStatus() == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED) {
            authInfo.significantUpdate = 1;
        } else {
            authInfo.significantUpdate = 0;
        }
        // Uses the same conversion as the significant date in getAgeComplianceInfo: a system-zone
        // "yyyy-MM-dd HH:mm:ss" string, or null when there is no date.
        authInfo.lastApprovalTime = toYMD(result.mostRecentApprovalDate());
        return authInfo;
    }


    /**
     * Single place where Play is called; the three entry points differ only in how they read the
     * result handed to the callback.
     */
    private void requestAgeSignals(final AgeComplianceCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                .logLevel(CGLog.LogLevel.e)
                .logs(TAG + ".requestAgeSignals callback is null")
                .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logs(TAG + ".requestAgeSignals start")
            .build());

        // Signals are requested against the currently active context. Without one, the request
        // fails at once with the generic failure code and no manager is created.
        Context context = ContextConstantUtils.getActiveContext();

        if (context == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs(TAG + ".requestAgeSignals context is null")
                .build());
            callback.onFailed(CGError.CGErrorGetAgeComplianceFailed);
            return;
        }

        // The real manager is always created first and then replaced when test data is present, so
        // test data takes precedence over Play.
        AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(context);
        if (testError != null) {
            ageSignalsManager = complianceResultToAgeSignalsManager(null, testError);
        } else if (testComplianceResult != null) {
            ageSignalsManager = complianceResultToAgeSignalsManager(testComplianceResult, null);
        }

        // An empty request is sent. Both listeners hang on the same task, and the task completes
        // through only one of them.
        ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                    @Override
                    public void onSuccess(AgeSignalsResult result) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                            .logLevel(CGLog.LogLevel.d)
                            .eTag("requestAgeSignals")
                            .logs(TAG + ".requestAgeSignals success:" + result)
                            .build());
                        callback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Only an AgeSignalsException carries a Play error code; any other
                        // exception, and any code outside notSupportedCodes, falls through to the
                        // generic failure below.
                        if (e instanceof AgeSignalsException) {
                            AgeSignalsException ase = (AgeSignalsException) e;
                            int errorCode = ase.getErrorCode();
                            if (isNotSupported(errorCode)) {
                                CGError error = CGError.CGErrorGetAgeComplianceNotSupported;
                                // Keeps the Play status message as the error's extra so the reason
                                // is available for diagnosis.
                                error.setExtra("Exception: " + ase.getStatus().getStatusMessage());
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logType(CGLog.LogType.rum)
                                    .eTag("requestAgeSignals")
                                    .errorCode(error.getErrCode())
                                    .logs(TAG + ".requestAgeSignals Exception:" + e)
                                    .build());
                                callback.onFailed(error);
                                // Returning here keeps the generic failure below from firing a
                                // second callback.
                                return;
                            }
                        }
                        CGError error = new CGError(CGError.CGErrorGetAgeComplianceFailed);
                        // The exception's class name and message go into the extra of this
                        // failure's own copy, so the cause survives the generic error code and
                        // later failures do not report it.
                        error.setExtra(e.getClass().getSimpleName() + ": " + e.getMessage());
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .eTag("requestAgeSignals")
                            .errorCode(error.getErrCode())
                            .logs(TAG + ".requestAgeSignals Exception:" + e)
                            .build());
                        callback.onFailed(error);
                    }
                });
    }


    @Override
    public void onUserLogout() {
        // Dropping the cache on logout makes the next requestGlobalComplianceAuthInfo ask Play
        // again instead of returning the previous user's signals.
        mSignalsResult = null;
    }

    /**
     * 根据测试数据构造 FakeAgeSignalsManager
     */
    private AgeSignalsManager complianceResultToAgeSignalsManager(CGGlobalAgeComplianceResult complianceResult, CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, MODULE_NAME)
            .logLevel(CGLog.LogLevel.d)
            .logType(CGLog.LogType.rum)
            .logs(TAG + ".complianceResultToAgeSignalsManager complianceResult:" + complianceResult + ",error:" + (error == null ? "null" : error.toJsonString()))
            .build());
        AgeSignalsResult.Builder builder = AgeSignalsResult.builder();
        // The fake answers the next checkAgeSignals call with the result or exception set here, so
        // the real listeners in requestAgeSignals run unchanged.
        FakeAgeSignalsManager ageSignalsManager = new FakeAgeSignalsManager();
        if (error != null) {
            // Each test error is mapped to an input that the real flow turns back into that same
            // error. API_NOT_AVAILABLE is in notSupportedCodes, a null status gives OutOfRegion,
            // UNKNOWN gives NotSetup, and INTERNAL_ERROR is outside the set, so it ends as
            // CGErrorGetAgeComplianceFailed.
            if (CGError.CGErrorGetAgeComplianceNotSupported.getErrCode() == error.getErrCode()) {
                ageSignalsManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE));
            } else if (CGError.CGErrorGetAgeComplianceOutOfRegion.getErrCode() == error.getErrCode()) {
                builder.setUserStatus(null);
                ageSignalsManager.setNextAgeSignalsResult(builder.build());
            } else if (CGError.CGErrorGetAgeComplianceNotSetup.getErrCode() == error.getErrCode()) {
                builder.setUserStatus(AgeSignalsVerificationStatus.UNKNOWN);
                ageSignalsManager.setNextAgeSignalsResult(builder.build());
            } else {
                ageSignalsManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.INTERNAL_ERROR));
            }
        } else {
            if (complianceResult != null) {
                // Bounds below 0 are left unset. For example, a test lower bound of -1 comes back
                // through getAgeComplianceInfo as 0, while 0 itself is passed through.
                if (complianceResult.getLowerBound() > -1) {
                    builder.setAgeLower(complianceResult.getLowerBound());
                }
                if (complianceResult.getUpperBound() > -1) {
                    builder.setAgeUpper(complianceResult.getUpperBound());
                }
                // Status, install ID and date are copied only when the test result carries age
                // signals.
                if (complianceResult.getAgeSignals() != null) {
                    builder.setUserStatus(complianceResult.getAgeSignals().getUserStatus());
                    builder.setInstallId(complianceResult.getAgeSignals().getInstallID());
                    // A significant date that parseYMD cannot read becomes a null approval date,
                    // which toYMD later reports as null.
                    builder.setMostRecentApprovalDate(parseYMD(complianceResult.getAgeSignals().getSignificantDate()));
                }
                ageSignalsManager.setNextAgeSignalsResult(builder.build());
            }
        }
        return ageSignalsManager;
    }

    /**
     * 格式必须为 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd
     */
    public static Date parseYMD(String s) {
        // Null, empty and whitespace-only strings give null, and every parse failure below also
        // returns null, so callers never see an exception.
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim();
        try {
            // java.time is available only from API 26; older devices use SimpleDateFormat with the
            // same two patterns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The full date-time pattern is tried first. If it fails, for example on a
                    // date-only string, the date-only pattern is used and the value is read as
                    // midnight in the system zone.
                    return Date.from(
                            LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant()
                    );
                } catch (Exception e) {
                    return Date.from(
                            LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                                    .atStartOfDay(ZoneId.systemDefault())
                                    .toInstant()
                    );
                }
            } else {
                SimpleDateFormat sdf;
                try {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Non-lenient parsing rejects out-of-range fields, such as month 13, instead
                    // of rolling them into the next year.
                    sdf.setLenient(false);
                    return sdf.parse(s);
                } catch (Exception e) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    sdf.setLenient(false);
                    // If this second parse also throws, the outer catch turns the failure into
                    // null.
                    return sdf.parse(s);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 格式为 yyyy-MM-dd HH:mm:ss
     */
    public static String toYMD(Date date) {
        // Always writes the full pattern, so a date-only value from parseYMD comes back with a
        // 00:00:00 time. Both branches use the default zone, so the two helpers round-trip on the
        // same device.
        if (date == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return date.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            } else {
                // 兼容 API < 26
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return sdf.format(date);
            }
        } catch (Exception e) {
            // Any formatting failure yields null, the same value as a missing date.
            return null;
        }
    }

}
