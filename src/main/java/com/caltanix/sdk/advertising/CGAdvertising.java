package com.caltanix.sdk.advertising;

import android.util.Log;

import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The advertising entry point: the delegate, lifecycle logs with one report id per ad unit, the
 * revenue event for the analytics server, and load/check/show of an ad by duty through the
 * network module.
 */
public class CGAdvertising {
    private static final String TAG = "CGAdvertising";
    /**
     * How long a loaded rewarded ad stays usable: one hour.
     */
    public static final long EXPIRATION_INTERVAL = 60 * 60 * 1000L;
    private static final CGAdvertising instance = new CGAdvertising();

    private final Map<String, String> reportIds = new ConcurrentHashMap<>();
    private CGAdDelegate mDelegate = null;

    public enum CGAdvertisingDuty {
        RewardAd
    }

    public enum CGAdvertisingType {
        AdmobAd
    }

    public static CGAdvertising getInstance() {
        return instance;
    }

    public void setDelegate(CGAdDelegate delegate) {
        mDelegate = delegate;
    }

    public CGAdDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * A rum log carrying the report id of the ad unit, made on its first use.
     */
    public void reportLifeCycleLog(String tag, String adUnitId, String method, String eTag, String logs) {
        String reportId = reportIds.computeIfAbsent(adUnitId, k -> DeviceUtils.createUuid());
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName(method)
                .eTag(eTag)
                .logs(String.format("reportId:%s, %s", reportId, logs))
                .build());
    }

    /**
     * Forgets the report id of the ad unit, so its next load gets a new one.
     */
    public void removeReportId(String adUnitId) {
        reportIds.remove(adUnitId);
    }

    /**
     * The revenue event for the analytics server, which can't be had here: it goes to the log as
     * one JSON line.
     */
    public void sendDataToTGA(String adPlatform, String adUnitId, String bidId, String adUnitFormat,
                              String networkName, double revenue, String currency, String adSdkVersion) {
        try {
            JSONObject event = new JSONObject()
                    .put("event", "ad_revenue")
                    .put("ad_platform", adPlatform)
                    .put("ad_unit_id", adUnitId)
                    .put("bid_id", bidId)
                    .put("ad_unit_format", adUnitFormat)
                    .put("network_name", networkName)
                    .put("revenue", revenue)
                    .put("currency", currency)
                    .put("ad_sdk_version", adSdkVersion);
            Log.i(TAG, event.toString());
        } catch (JSONException e) {
            // put only throws for non-finite numbers; revenue comes from whole micros.
        }
    }

    public void loadAd(CGAdvertisingDuty duty, String adUnitId) {
        AdFunction function = getAdFunction(duty);
        if (function != null) {
            CGAdmobHelper.getInstance().loadAd(function, adUnitId);
        }
    }

    public boolean isAdLoaded(CGAdvertisingDuty duty, String adUnitId) {
        AdFunction function = getAdFunction(duty);
        return function != null && CGAdmobHelper.getInstance().isAdLoaded(function, adUnitId);
    }

    public void showAd(CGAdvertisingDuty duty, String adUnitId) {
        AdFunction function = getAdFunction(duty);
        if (function != null) {
            CGAdmobHelper.getInstance().showAd(function, adUnitId);
        }
    }

    /**
     * The rewarded function of the Admob module, reached by reflection like other optional modules.
     */
    private AdFunction getAdFunction(CGAdvertisingDuty duty) {
        if (!CGAdvertisingDuty.RewardAd.equals(duty)) {
            return null;
        }
        try {
            Method method = Class.forName("com.caltanix.sdk.advertising.admob.AdmobRewardFunction").getMethod("getInstance");
            method.setAccessible(true);
            return (AdFunction) method.invoke(null);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("CGAdvertising reward function not found:%s", e))
                    .build());
            return null;
        }
    }
}
