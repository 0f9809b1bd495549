/*
 * Integrates AdMob into the SDK's advertising layer. A single shared helper reads a JSON config
 * and starts the Google Mobile Ads SDK on a CPU pool thread. It sets the moduleInitialized flag
 * only when the SDK's completion callback runs; until then loadAd, showAd, isAdLoaded and
 * useOpenAd just log. Reward-ad preloading goes to AdmobRewardFunction after the ad type, unit id,
 * buffer size and (for showing) a logged-in user are checked, and failures go to the preload
 * delegate or the main delegate. Paid events are logged and can be forwarded to BI, and an
 * app-open ad setting is saved to a file named after the package.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.CGPreLoadAdDelegate;
import com.caltanix.sdk.advertising.PreAdFunction;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ThreadPool.ThreadPoolUtils;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAdmobHelper extends BaseAdvertisingHelper {
    /**
     * Appended to the app's package name to name the storage file in useOpenAd, e.g. package
     * "com.example.game" gives "com.example.game_cg_ad_config".
     */
    public static final String AD_CONFIG_SUFFIX = "_cg_ad_config";

    /**
     * Set only by onUserLogin; showPreAd checks ContextConstantUtils.getUserId() instead of this
     * field.
     */
    public String mUid = null;
    public static final String LOG_TAG = CGAdmobHelper.class.getSimpleName();
    /**
     * Reported in the initialize lifecycle log; the format joins the two parts with a dot, giving
     * "8.0.0.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.0.0.0", 0);
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final CGAdmobHelper instance = new CGAdmobHelper();

    /**
     * Told when init completes; if still null at that point, the completion callback fills it from
     * CGAdvertising's delegate.
     */
    private CGAdDelegate mDelegate = null;
    private CGPreLoadAdDelegate preLoadAdDelegate = null;

    /**
     * Stays false unless the config sets is_send_revenue_to_bi, and decides whether sendDataToBi
     * reports to BI.
     */
    private boolean isSendDataToBi = false;
    private boolean isDebug = false;
    private static final String IS_SEND_REVENUE_TO_BI = "is_send_revenue_to_bi";
    private static final String NETWORK_TAG = "network";
    private static final String REWARD_AD_TEST_DEVICE_LIST = "ad_test_device_list";
    private static final String DEBUG = "debug";

    public static CGAdmobHelper getInstance() {
        return instance;
    }

    /**
     * Reads options from the config and hands the SDK start to a background thread, so this
     * returns before AdMob is ready; readiness is signalled only through the delegate's
     * onAdInited.
     */
    @Override
    public void initialize(JSONObject jsonObject) throws Exception {

        // A repeat call after init completed only re-notifies the delegate and logs, leaving the
        // stored config unchanged.
        if (isModuleInitialized()) {
            if (mDelegate != null) {
                mDelegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                    (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("admob already initialized")
                    .build());
            return;
        }

        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "initialize","ad-initialize",String.format("adPlatformType: Admob,Version:%s", SUB_MODULE_VERSION));
        // getBoolean and getJSONArray throw if a present key has the wrong type; the exception
        // leaves the remaining keys unread and the SDK start not submitted.
        if (jsonObject.has(IS_SEND_REVENUE_TO_BI)) {
            isSendDataToBi = jsonObject.getBoolean(IS_SEND_REVENUE_TO_BI);
        }
        // Only an explicit false turns RUM reporting off for this tag; a missing key leaves it on.
        if (jsonObject.has("enable_rum_report") && !jsonObject.getBoolean("enable_rum_report")) {
            LogUtil.setRumBlackListKey(LOG_TAG);
        }
        if (jsonObject.has(REWARD_AD_TEST_DEVICE_LIST)) {
            deviceTestlist = jsonObject.getJSONArray(REWARD_AD_TEST_DEVICE_LIST);
        }
        if (jsonObject.has(NETWORK_TAG)) {
            mNetworkName = jsonObject.getJSONArray(NETWORK_TAG);
        }

        if (jsonObject.has(DEBUG)) {
            isDebug = jsonObject.getBoolean(DEBUG);
        }
        // Runs on the CPU pool; deviceTestlist and isDebug are already set above, so the task sees
        // them.
        ThreadPoolUtils.getPoolProxy(ThreadPoolUtils.PoolType.Cpu).submit(new Runnable() {
            @Override
            public void run() {
                initializeMobileAdsSdk();
            }
        });
    }

    /**
     * Initialize the Google Mobile Ads SDK on a background thread.
     */
    private void initializeMobileAdsSdk() {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                .logLevel(CGLog.LogLevel.d)
                .logs("CGAdmobHelper initializeMobileAdsSdk" + Thread.currentThread().getName())
                .build());
        // The current activity is the context handed to MobileAds.initialize.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();

                // Test device ids are applied before MobileAds.initialize, so the configuration is
                // in place when the SDK starts.
                if (deviceTestlist != null && deviceTestlist.length() > 0) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs(String.format("CGAdmobHelper add test device list:%s", deviceTestlist.toString()))
                            .build());
                    List<String> deviceTestIDList = new ArrayList<>();
                    for (int i = 0; i < deviceTestlist.length(); i++) {
                        // An entry that makes getString throw is logged and skipped; the other ids
                        // are still applied.
                        try {
                            String deviceId = deviceTestlist.getString(i);
                            deviceTestIDList.add(deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                                    .logLevel(CGLog.LogLevel.e)
                                    .logType(CGLog.LogType.rum)
                                    .logs(String.format("CGAdmobHelper add test device error:%s", e.getMessage()))
                                    .build());
                        }
                    }
                    // Builds a fresh RequestConfiguration holding only the test device ids.
                    RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(deviceTestIDList).build();
                    MobileAds.setRequestConfiguration(requestConfiguration);
                }
                MobileAds.initialize(currentActivity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "onInitializationComplete",
                                "ad-initialize-success", "CGAdmobHelper init success");
                        // Turns each adapter into {adapter_name, status, description}; an adapter
                        // whose status is null gets only its name.
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                        Set<String> keys = statusMap.keySet();
                        JsonArray networkStatusArray = new JsonArray();
                        for (String key : keys) {
                            AdapterStatus status = statusMap.get(key);
                            JsonObject item = new JsonObject();
                            item.addProperty("adapter_name", key);
                            if (status != null) {
                                item.addProperty("status", status.getInitializationState().name());
                                item.addProperty("description", status.getDescription());
                            }
                            networkStatusArray.add(item);
                        }
                        String logs = networkStatusArray.toString();
                        if (!TextUtils.isEmpty(logs)) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    (CGNormalReportLog.ADVERTISING_MODULE))
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .eTag("advert-init-adapter-status")
                                    .currentState("success")
                                    .logs(LogUtil.getJsonFormate(logs, "ad adapter:"))
                                    .build());
                        }

                        // Set only here, on the SDK's callback; it gates loadAd, showAd,
                        // isAdLoaded and useOpenAd.
                        moduleInitialized = true;
                        // When no delegate was registered before init finished, CGAdvertising's
                        // delegate is adopted and kept for later callbacks.
                        if (mDelegate == null) {
                            mDelegate = CGAdvertising.getInstance().getDelegate();
                        }
                        if (mDelegate != null) {
                            mDelegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
                        }
                    }
                });
    }

    /**
     * Test device ids from the config, read later on the pool thread in initializeMobileAdsSdk.
     */
    private JSONArray deviceTestlist = null;

    /**
     * Network names from the config; getNetworkName returns null when the key was absent.
     */
    private JSONArray mNetworkName = null;

    public JSONArray getNetworkName() {
        return mNetworkName;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * Only stores the uid; nothing else in this class reads mUid.
     */
    @Override
    public void onUserLogin(String uid) {
        this.mUid = uid;
    }

    /**
     * False means initialize does not wait for a user login.
     */
    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Only RewardAd has a preload implementation; any other duty gives null, which callers treat
     * as unsupported or not loaded.
     */
    private PreAdFunction getPreAdFunction(CGAdvertising.CGAdvertisingDuty advertisingDuty) {
        if (CGAdvertising.CGAdvertisingDuty.RewardAd.equals(advertisingDuty)) {
            return AdmobRewardFunction.getInstance();
        } else {
            return null;
        }
    }

    /**
     * Converts micros to currency units: the value is cast to float, then divided by one million,
     * so 1,500,000 micros gives 1.5. A new uuid is returned whether or not BI is enabled, and the
     * same uuid is the "id" of the BI event.
     */
    public String sendDataToBi(String adUnitFormat, AdValue adValue, String sourceAdapterClsName) {
        double revenue = (float) adValue.getValueMicros() / 1E06;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("advert-earned")
                .logs(String.format("Paid event of value %s AdUnit_format %s ad_source %s, in currency %s of precision %s%n from ad network %s.", revenue, adUnitFormat, "admob", adValue.getCurrencyCode(), adValue.getPrecisionType(), sourceAdapterClsName))
                .build());
        String uuid = DeviceUtils.createUuid();
        // Reports to BI only when the config enabled it; the log above is written either way.
        if (isSendDataToBi()) {
            HashMap<String, Object> bi_data = new HashMap<>();
            bi_data.put("AdUnit_format", adUnitFormat);
            bi_data.put("publisher_revenue", revenue);
            bi_data.put("id", uuid);
            bi_data.put("currency", adValue.getCurrencyCode());
            bi_data.put("network_name", sourceAdapterClsName);
            bi_data.put("ad_source", "admob");
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, bi_data);
        }

        return uuid;
    }

    /**
     * Asks the ad function only after init; before that it logs and returns false.
     */
    @Override
    @ApiAnnotation(clazz = "CGAdmobHelper")
    public boolean isAdLoaded(AdFunction mFunction, String adUnitID) {
        if(moduleInitialized){
            return mFunction.isAdLoaded(adUnitID);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
        }
        return false;
    }

    /**
     * Before init the request is only logged; no delegate callback reports the failure.
     */
    @Override
    @ApiAnnotation(clazz = "CGAdmobHelper")
    public void showAd(AdFunction mFunction, String adUnitID){
        if(moduleInitialized){
            mFunction.showAd(adUnitID);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
        }
    }

    /**
     * Same gate as showAd: nothing is loaded and no callback fires until init completes.
     */
    @Override
    @ApiAnnotation(clazz = "CGAdmobHelper")
    public void loadAd(AdFunction mFunction, String adUnitID) {
        if(moduleInitialized){
            mFunction.loadAd(adUnitID);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
        }
    }

    /**
     * If init already finished, the new delegate gets onAdInited at once, so registering late
     * still reports readiness. Passing null clears the delegate, and a later init completion then
     * adopts CGAdvertising's delegate.
     */
    @Override
    public void setDelegate(CGAdDelegate ownDelegate) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("ad-set-delegate")
                .logs("admob advertising setDelegate success")
                .build());
        if (null != ownDelegate) {
            if (isModuleInitialized()) {
                ownDelegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
            }
        }
        mDelegate = ownDelegate;
    }

    @Override
    public CGAdDelegate getDelegate() {
        return mDelegate;
    }

    public CGPreLoadAdDelegate getPreLoadAdDelegate() {
        return preLoadAdDelegate;
    }


    /**
     * Replaces the preload delegate without replaying anything; it receives the validation
     * failures from preloadAd.
     */
    @Override
    public void setPreLoadAdDelegate(CGPreLoadAdDelegate ownDelegate) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("ad-set-setPreLoadAdDelegate")
                .logs("admob advertising setPreLoadAdDelegate success")
                .build());
        preLoadAdDelegate = ownDelegate;
    }

    /**
     * Opens the AdMob ad inspector on the main thread using the active context; only a close with
     * an error is logged, and a normal close does nothing.
     */
    public void openAdmobTestSuite(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnAdInspectorClosedListener onAdInspectorClosedListener = new OnAdInspectorClosedListener() {
                    @Override
                    public void onAdInspectorClosed(AdInspectorError adInspectorError) {
                        if (null != adInspectorError) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    (CGNormalReportLog.ADVERTISING_MODULE))
                                    .logLevel(CGLog.LogLevel.e)
                                    .logType(CGLog.LogType.rum)
                                    .errorCode(adInspectorError.getCode())
                                    .logs(String.format("external：CGAdmobHelper openAdmobTestSuite fail:%s", adInspectorError.toString()))
                                    .build());
                        }
                    }
                };
                MobileAds.openAdInspector(ContextConstantUtils.getActiveContext(), onAdInspectorClosedListener);
            }
        });
    }

    /**
     * Checks in order: supported type, non-empty unit id, positive buffer size. The first failure
     * is reported to the preload delegate, and the method returns. E.g. RewardAd with bufferSize 0
     * gives AdPreloadBufferSizeUnset. This path does not check moduleInitialized.
     */
    @Override
    public void preloadAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitID, int bufferSize) {
        PreAdFunction preFunction = getPreAdFunction(adType);
        if (null == preFunction) {
            CGError error = CGError.AdUnsupportedAdType;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != preLoadAdDelegate) {
                preLoadAdDelegate.onAdFailedToPreload(adUnitID,error);
            }
            return;
        }
        if (TextUtils.isEmpty(adUnitID)) {
            CGError error = CGError.AdPreloadUnitIdEmpty;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != preLoadAdDelegate) {
                preLoadAdDelegate.onAdFailedToPreload(adUnitID,error);
            }
            return;
        }
        if (bufferSize <= 0) {
            CGError error = CGError.AdPreloadBufferSizeUnset;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != preLoadAdDelegate) {
                preLoadAdDelegate.onAdFailedToPreload(adUnitID,error);
            }
            return;
        }
        preFunction.preloadAd(adUnitID,bufferSize);
    }

    /**
     * Unsupported ad types report false instead of failing.
     */
    @Override
    public boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty adType, String adUnitID) {
        PreAdFunction preFunction = getPreAdFunction(adType);
        return null != preFunction ? preFunction.hasPreAdLoaded(adUnitID) : false;
    }

    /**
     * Failures here go to the main delegate's onAdFailedToShow, not the preload delegate. Checks
     * run in order: type, unit id, then logged-in user.
     */
    @Override
    public void showPreAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitID) {
        PreAdFunction preFunction = getPreAdFunction(adType);
        if (null == preFunction) {
            CGError error = CGError.AdUnsupportedAdType;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != mDelegate) {
                mDelegate.onAdFailedToShow(adType, adUnitID, error);
            }
            return;
        }
        if (TextUtils.isEmpty(adUnitID)) {
            CGError error = CGError.AdPreloadUnitIdEmpty;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != mDelegate) {
                mDelegate.onAdFailedToShow(adType, adUnitID, error);
            }
            return;
        }
        // An empty user id from ContextConstantUtils blocks showing with AdmobShowAdFailNotLogin,
        // even when onUserLogin set mUid.
        if(TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            CGError error = CGError.AdmobShowAdFailNotLogin;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
                    .build());
            if (null != mDelegate) {
                mDelegate.onAdFailedToShow(adType, adUnitID, error);
            }
            return;
        }
        preFunction.showPreAd(adUnitID);
    }



    /**
     * Read-modify-write of a serialized HashMap in app storage: the saved map is loaded if
     * present, isOpen is set, and adUnitId is updated only when state is true. With state false,
     * the previous adUnitId stays in the file.
     */
    public void useOpenAd(boolean state, String id) {
        if (!moduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
            return;
        }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, (CGNormalReportLog.ADVERTISING_MODULE))
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("useOpenAd: state: %s, id: %s", state, id))
                    .build());

            Context context = ContextConstantUtils.getActiveContext();
            // Without an active context nothing is saved and no log is written.
            if (null == context) {
                return;
            }
            String fileName = context.getPackageName() + AD_CONFIG_SUFFIX;
            HashMap config = null;
            // getFileStreamPath resolves the name inside the app's private files directory.
            if (context.getFileStreamPath(fileName).exists()) {
                try {
                    config = (HashMap) ObjectStorageUtils.readState(context, fileName);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // A missing or unreadable file starts an empty map, so keys stored earlier are dropped
            // when it is written back.
            if (null == config) {
                config = new HashMap();
            }
            config.put("isOpen", state);
            if (state) {
                config.put("adUnitId", id);
            }
            try {
                // Write failures are only printed; the caller is not told.
                ObjectStorageUtils.writeState(config, context, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
