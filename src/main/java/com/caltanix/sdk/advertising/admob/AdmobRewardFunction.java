/*
 * Wraps the Google Mobile Ads rewarded format behind the SDK's AdFunction and PreAdFunction
 * interfaces, using two separate paths. In the first, loadAd requests an ad by ad unit id and
 * stores it with an expiry time in advertCache; isAdLoaded checks that cache; showAd takes the ad
 * from it, wires the full-screen and reward callbacks, and shows it on the current activity. In
 * the second, preloadAd starts the library's RewardedAdPreloader with a buffer, hasPreAdLoaded
 * asks it for availability, and showPreAd polls one ad and shows it. Both paths report lifecycle
 * events and paid-revenue data outward through the delegates held by CGAdmobHelper, so a delegate
 * must be registered before loads or shows are useful.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.os.SystemClock;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.PreAdFunction;
import com.caltanix.sdk.advertising.admob.bean.AdvertBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ThreadPool.ThreadPoolUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance. The cached path and the preload path share no state: cached ads are
 * reported under their ad unit id, preloaded ads under their preload id.
 */
class AdmobRewardFunction implements AdFunction, PreAdFunction {
    private static final String TAG = "AdmobRewardFunction";
    /**
     * Maps ad unit id to an AdvertBean holding an expiry time in uptime milliseconds and the
     * loaded RewardedAd. It stays null until the first loadAd call that finds a current activity,
     * so every reader checks it or reaches it only after isAdLoaded has returned true.
     */
    private ConcurrentHashMap<String, AdvertBean> advertCache;
    /**
     * Holder idiom: INSTANCE is built the first time this method touches InstanceHolder, and class
     * initialization ensures concurrent first calls see one object.
     */
    public static AdmobRewardFunction getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final AdmobRewardFunction INSTANCE = new AdmobRewardFunction();
    }
    private AdmobRewardFunction () {

    }
    /**
     * Divides v1 by v2 through BigDecimal, rounding half-up to scale decimal places. For example,
     * getdiv(2, 3, 2) gives 0.67 and getdiv(1, 3, 2) gives 0.33.
     */
    public double getdiv(double v1,double v2,int scale){
        double res = 0;
        try{
            // Double.toString is used so the BigDecimal gets the short decimal form of each double
            // rather than its full binary expansion. For example, 0.1 becomes exactly 0.1, not
            // 0.1000000000000000055….
            res = new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP).doubleValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Logs the query, then answers from the library preloader alone. advertCache plays no part in
     * this check.
     */
    @Override
    public boolean hasPreAdLoaded(String preloadId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-hasPreAdLoaded")
                .logs(String.format("AdmobRewardFunction hasPreAdLoaded, preloadId: %s", preloadId))
                .build());
        return RewardedAdPreloader.isAdAvailable(preloadId);
    }

    /**
     * Answers true only for a cached ad that has not expired. As a side effect, any stale entry or
     * entry without an ad is evicted, so repeated checks keep the cache trimmed.
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        if (advertCache != null && advertCache.size() != 0) {
            AdvertBean advertBean = advertCache.get(adUnitId);
            if (advertBean != null && advertBean.getTimeStamp() >= SystemClock.uptimeMillis() && advertBean.getAdvertBus() != null) {
                return true;
            } else {
                // Also runs when the key is absent; ConcurrentHashMap.remove on a missing key does
                // nothing.
                advertCache.remove(adUnitId);
            }
        }
        return false;
    }

    /**
     * Loads one rewarded ad for adUnitId, or reports an already-cached one as loaded without
     * issuing a new request. Outcomes reach the caller only through the CGAdmobHelper delegate,
     * never through a return value.
     */
    @Override
    public void loadAd(String adUnitId) {
        Activity curActivity = ContextConstantUtils.getCurrentActivity();
        // Without a foreground activity the method returns silently: no request is made and no
        // delegate callback fires.
        if (curActivity == null) {
            return;
        }
        // Lazy creation happens here and nowhere else, which is why isAdLoaded and showAd can only
        // find entries after a loadAd call got this far.
        if (advertCache == null) {
            advertCache = new ConcurrentHashMap<>();
        }
        CGError cgError = CGError.AdmobLoadingAdFail;
        // A still-valid cached ad short-circuits the request. The delegate gets onAdLoaded at
        // once, so callers can call loadAd repeatedly without stacking requests.
        if (isAdLoaded(adUnitId)) {
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-success", String.format("isAdLoaded is true. adFuncType: Reward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find", adUnitId))
                        .build());
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .eTag("ad-start-loading")
                    .logs(String.format("LoadTag,admob ad-start-loading,adFuncType: Reward, adPlatformType: admob, adUnitId: %s,", adUnitId))
                    .build());
            // A default request with no extra targeting or network extras.
            AdRequest adRequest = new AdRequest.Builder().build();
            try{
            // Results arrive later through the callback below, not when this call returns. A
            // synchronous NullPointerException from this call is handled by the catch at the end.
            RewardedAd.load(curActivity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, rewardedAd.getAdUnitId(), "loadAd", "ad-loaded-success", String.format("LoadTag,AdmobRewardFunction:onAdLoaded. adFuncType: Reward, adPlatformType: Admob, adUnitId: %s,", rewardedAd.getAdUnitId()));
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        // The revenue listener is attached at load time, before caching, so it is
                        // already in place whenever showAd later displays this ad. It is attached
                        // only if BI reporting was on at load time.
                        if (CGAdmobHelper.getInstance().isSendDataToBi()) {
                            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    try {
                                        String ad_source;
                                        // ad_source is the mediation adapter class name,
                                        // lowercased with Locale.ROOT so the result does not
                                        // depend on the device language, or an empty string when
                                        // the response names no adapter.
                                        if (rewardedAd.getResponseInfo().getMediationAdapterClassName() != null) {
                                            ad_source = rewardedAd.getResponseInfo().getMediationAdapterClassName().toLowerCase(Locale.ROOT);
                                        }else{
                                            ad_source = "";
                                        }
                                        CGAdvertising.getInstance().reportLifeCycleLog(TAG, rewardedAd.getAdUnitId(), "onPaidEvent", "ad-paid-event", String.format("AdmobRewardFunction onPaidEvent: ad_source:%s rit_id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s", "admob", rewardedAd.getAdUnitId(), "REWARDED", ad_source, adValue.getValueMicros(), adValue.getCurrencyCode(), MobileAds.getVersion()));
                                        // The id returned by the BI send is passed on to
                                        // sendDataToTGA, so the BI call must come first.
                                        String bidId = CGAdmobHelper.getInstance().sendDataToBi("REWARDED", adValue, ad_source);
                                        // Converts micros to whole currency units. For example,
                                        // 1,500,000 micros gives 1.5. The name says usd, but the
                                        // currency code is passed alongside it.
                                        double revenue_usd = (float) adValue.getValueMicros() / 1000000.0;
                                        CGAdvertising.getInstance().sendDataToTGA("admob", rewardedAd.getAdUnitId(), bidId, "REWARDED", ad_source, revenue_usd, adValue.getCurrencyCode(), String.valueOf(MobileAds.getVersion()));
                                        // Called by class name through reflection, so this class
                                        // compiles without that module. Any exception thrown while
                                        // making the call is caught below and logged.
                                        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdAdmobRevenueToAdjust",
                                                new Class[]{Double.class, String.class, String.class, String.class},
                                                new Object[]{revenue_usd, adValue.getCurrencyCode(), ad_source, rewardedAd.getAdUnitId()});
                                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("reportAdAdmobRevenueToAdjust")
                                                .logs(String.format("%s detail, Revenue:%s,, CurrencyCode:%s NetworkName:%s, AdUnitId:%s ",
                                                        "admob_sdk",
                                                        adValue.getValueMicros(),
                                                        adValue.getCurrencyCode(),
                                                        ad_source,
                                                        rewardedAd.getAdUnitId()))
                                                .build());
                                    } catch (Exception e) {
                                        // Failures anywhere in revenue reporting are logged here
                                        // only; the ad itself and the delegate are unaffected.
                                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.e)
                                                .methodName("reportAdAdmobRevenueToAdjust")
                                                .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace()))
                                                .build());
                                    }


                                }
                            });
                        }
                        // The expiry is set to the current uptime plus the shared interval, and
                        // isAdLoaded later compares against it.
                        AdvertBean advertBean = new AdvertBean(SystemClock.uptimeMillis() + CGAdvertising.EXPIRATION_INTERVAL, rewardedAd);
                        // Stored under the adUnitId this call was made with, so a later isAdLoaded
                        // or showAd call with the same id finds it. Caching and the onAdLoaded
                        // notification both happen only when a delegate exists; otherwise only the
                        // error is logged and the ad is not kept.
                        advertCache.put(adUnitId, advertBean);
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                    }else{
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                // Reports under the requested adUnitId, since no RewardedAd exists to read an id
                // from.
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The library error text becomes the extra on the SDK error, which is both
                    // logged and handed to the delegate.
                    cgError.setExtra(loadAdError.toString());
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-fail", String.format("LoadTag,AdmobRewardFunction:onAdFailedToLoad.adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }
            });
            }catch(NullPointerException e){
                // The log uses the bare exception message as extra. The delegate then receives the
                // same error object with a prefixed message instead.
                cgError.setExtra(e.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("ad-loaded-fail")
                        .errorCode(cgError.getErrCode())
                        .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                        .build());
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    // Overwrites the extra set above, so the delegate sees the prefixed form.
                    cgError.setExtra(String.format("admob errMsg:%s", e.getMessage()));
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * One callback instance serves every preload id started by preloadAd. Each event is logged and
     * then forwarded, keyed by preload id, to the preload delegate if one is registered; with no
     * delegate the event is only logged.
     */
    PreloadCallbackV2 preloadCallback =  new PreloadCallbackV2() {
        @Override
        public void onAdFailedToPreload(String preloadId, AdError adError) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdFailedToPreload")
                    .logs(String.format("AdmobRewardFunction onAdFailedToPreload, preloadId: %s，adError：%s", preloadId, adError))
                    .build());
            // The library error message is copied into the extra before forwarding, so the
            // delegate gets the reason along with the error.
            CGError error = CGError.AdPreloadFailed;
            error.setExtra(adError.getMessage());
            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdFailedToPreload(preloadId, error);
            }

        }

        @Override
        public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdPreloaded")
                    .logs(String.format("AdmobRewardFunction onAdPreloaded, preloadId: %s,responseInfo:%s", preloadId, responseInfo!=null? responseInfo.toString():"null"))
                    .build());
            // Only the preload id is forwarded; responseInfo is used just for the log line and may
            // be null.
            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdPreloaded(preloadId);
            }

        }

        @Override
        public void onAdsExhausted(String preloadId) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdsExhausted")
                    .logs(String.format("AdmobRewardFunction onAdsExhausted, preloadId: %s", preloadId))
                    .build());
            // Fires when the preloader has no ads left for this id, until it refills.
            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdPreloadedExhaustedForPreloadID(preloadId);
            }

        }
    };

    /**
     * Starts the library preloader for preloadId with a target buffer of bufferSize ads. Results
     * come back through preloadCallback, not through this method.
     */
    @Override
    public void preloadAd(String preloadId, int bufferSize) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-onAdPreloaded")
                .logs(String.format("AdmobRewardFunction preloadAd, preloadId: %s,bufferSize:%s", preloadId, bufferSize))
                .build());
        // The configuration and the start call run on the SDK's CPU thread pool, so this method
        // returns at once and never blocks the caller.
        ThreadPoolUtils.getPoolProxy(ThreadPoolUtils.PoolType.Cpu).submit(new Runnable() {
            @Override
            public void run() {
                PreloadConfiguration preloadConfiguration =
                        new PreloadConfiguration.Builder(preloadId)
                                .setBufferSize(bufferSize)
                                .build();
                // Ads become available later. Callers learn of them through onAdPreloaded, or by
                // calling hasPreAdLoaded before showPreAd.
                RewardedAdPreloader.start(preloadId, preloadConfiguration, preloadCallback);
            }
        });
    }

    /**
     * Shows a cached ad for adUnitId on the current activity. If none is cached or there is no
     * activity, it reports onAdFailedToShow with the AdmobShowAdFail error instead.
     */
    @Override
    public void showAd(String adUnitId) {
        Activity curActivity = ContextConstantUtils.getCurrentActivity();
        CGError cgError = CGError.AdmobShowAdFail;
        // isAdLoaded runs first, so by the time the lookup below runs, advertCache is non-null and
        // holds an unexpired entry with an ad.
        if (isAdLoaded(adUnitId) && curActivity != null) {
            // The cached object is typed generically in AdvertBean, and only RewardedAd instances
            // are put into this cache, so the cast holds.
            RewardedAd rewardedAd = (RewardedAd) advertCache.get(adUnitId).getAdvertBus();
            // Callbacks are set before show so that no lifecycle event from the display is missed.
            // Each callback reports under the adUnitId captured from this call.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdOpened", "ad-show-success", String.format("ShowTag,AdmobRewardFunction:onAdOpened. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                        // Opening removes the cache entry only in the delegate branch. Dismissal,
                        // show failure and click remove it as well, so a shown ad is not offered
                        // again.
                        advertCache.remove(adUnitId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The containsKey check is not required, because remove on a missing key does
                    // nothing; the entry may already be gone after onAdShowedFullScreenContent.
                    if (advertCache.containsKey(adUnitId)) {
                        advertCache.remove(adUnitId);
                    }
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdClosed", "ad-close", String.format("ShowTag,AdmobRewardFunction:onAdClosed. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    CGAdvertising.getInstance().removeReportId(adUnitId);
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (advertCache.containsKey(adUnitId)) {
                        advertCache.remove(adUnitId);
                    }
                    // The logged error carries both code and message in its extra. The delegate
                    // then receives AdmobShowAdFail with only the message set as extra.
                    cgError.setExtra(String.format("admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdFailedToShow", "ad-show-fail", String.format("ShowTag,AdmobRewardFunction:onAdFailedToShow. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        // AdmobShowAdFail is the same constant cgError was taken from, so setting
                        // the extra here also changes what cgError holds from this point on.
                        CGError error = CGError.AdmobShowAdFail;
                        error.setExtra(adError.getMessage());
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, error);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdClicked() {
                    // Clicking also drops the cache entry and the report id, in the same way
                    // dismissal does.
                    advertCache.remove(adUnitId);
                    CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdClicked", "ad-click", String.format("ShowTag,AdmobRewardFunction:onAdClicked. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    CGAdvertising.getInstance().removeReportId(adUnitId);
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onAdClicked :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }
            });
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("ad-start-showing")
                    .logs(String.format("ShowTag,AdmobRewardFunction start showing, adFuncType: AdmobReward, adPlatformType: Admob,adUnitId: %s,", adUnitId))
                    .build());
            // The reward listener is independent of the full-screen callback. It fires when the
            // user earns the reward and passes the amount and type to the delegate, reported under
            // adUnitId.
            rewardedAd.show(curActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onUserEarnedReward", "ad-rewarded", String.format("ShowTag,AdmobRewardFunction:onRewarded.adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                        CGAdmobHelper.getInstance().getDelegate().onRewarded(adUnitId, rewardItem.getAmount(), rewardItem.getType());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdCompleted :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }
            });

        } else {
            // Reached when no valid cached ad exists, including after expiry or a previous show,
            // or when no activity is available.
            cgError.setExtra(String.format("RewardAd, %s unloading or loading fail.", adUnitId));
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
            }
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "showAd", "ad-show-fail", String.format("ShowTag,AdmobRewardFunction: Not Loaded, adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());
        }
    }
    /**
     * Shows one ad from the preloader for preloadId. Every delegate event from here is reported
     * with preloadId in place of an ad unit id, and advertCache is never touched.
     */
    @Override
    public void showPreAd(String preloadId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-showPreAd")
                .logs(String.format("AdmobRewardFunction showPreAd, preloadId: %s", preloadId))
                .build());
        Activity curActivity = ContextConstantUtils.getCurrentActivity();
        // Returns before polling when no delegate is registered, so no preloaded ad is taken from
        // the buffer and wasted. This check also guarantees the delegate calls without null checks
        // further down find a delegate.
        if (CGAdmobHelper.getInstance().getDelegate() == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("onPaidEvent")
                    .logs("showPreAd Delegate is null")
                    .build());
            return;
        }
        CGError cgError = CGError.AdShowBeforeAdLoaded;
        // The availability check and the poll below are separate calls, so the buffer can empty
        // between them; the null check below covers that case.
        if (hasPreAdLoaded(preloadId) && curActivity != null) {
            // pollAd removes the ad from the preloader's buffer, and the preloader may then refill
            // it in the background.
            RewardedAd rewardedAd = RewardedAdPreloader.pollAd(preloadId);
            // An empty poll is reported with the AdShowBeforeAdLoaded error and no extra set.
            if (rewardedAd == null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId, cgError);
                return;
            }
            // Unlike the cached path, the revenue listener is attached at show time, so the
            // current BI flag decides whether it is added. The paid log here also omits the
            // lifecycle-report call that the cached path makes.
            if (CGAdmobHelper.getInstance().isSendDataToBi()) {
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        try {
                            String ad_source;
                            if (rewardedAd.getResponseInfo().getMediationAdapterClassName() != null) {
                                ad_source = rewardedAd.getResponseInfo().getMediationAdapterClassName().toLowerCase(Locale.ROOT);
                            } else {
                                ad_source = "";
                            }
                            String bidId = CGAdmobHelper.getInstance().sendDataToBi("REWARDED", adValue, ad_source);
                            // Same micro-to-unit conversion as the cached path. For example,
                            // 250,000 micros gives 0.25.
                            double revenue_usd = (float) adValue.getValueMicros() / 1000000.0;
                            CGAdvertising.getInstance().sendDataToTGA("admob", rewardedAd.getAdUnitId(), bidId, "REWARDED", ad_source, revenue_usd, adValue.getCurrencyCode(), String.valueOf(MobileAds.getVersion()));
                            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdAdmobRevenueToAdjust",
                                    new Class[]{Double.class, String.class, String.class, String.class},
                                    new Object[]{revenue_usd, adValue.getCurrencyCode(), ad_source, rewardedAd.getAdUnitId()});
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("onPaidEvent")
                                    .logs(String.format("CGAdmobHelper-showPreAd %s detail, Revenue:%s,, CurrencyCode:%s NetworkName:%s, AdUnitId:%s ",
                                            "admob_sdk",
                                            adValue.getValueMicros(),
                                            adValue.getCurrencyCode(),
                                            ad_source,
                                            rewardedAd.getAdUnitId()))
                                    .build());
                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("onPaidEvent")
                                    .logs(String.format("CGAdmobHelper-showPreAd CGAdjust module not support(%s)", e.fillInStackTrace()))
                                    .build());
                        }
                    }
                });
            }
            // Set before show, as in showAd. These callbacks only forward events to the delegate
            // and keep no cache or report-id bookkeeping.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdOpened :%s,but delegate can not find", preloadId))
                                .build());
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdClosed :%s,but delegate can not find", preloadId))
                                .build());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // This extra is only written; the delegate below receives AdmobShowAdFail with
                    // the bare message instead.
                    cgError.setExtra(String.format("admob errCode:%s, errMsg:%s", adError.getCode(), adError.getMessage()));
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGError error = CGError.AdmobShowAdFail;
                        error.setExtra(adError.getMessage());
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId, error);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdFailedToShow :%s,but delegate can not find", preloadId))
                                .build());
                    }
                }

                @Override
                public void onAdClicked() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("CGAdmobHelper-showPreAd onAdClicked :%s", preloadId))
                            .build());
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId);
                    }
                }
            });

            // The reward is reported under preloadId, matching the other preload-path events.
            rewardedAd.show(curActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onRewarded(preloadId, rewardItem.getAmount(), rewardItem.getType());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdCompleted :%s,but delegate can not find", preloadId))
                                .build());
                    }
                }
            });

        } else {
            // Falls through here when the preloader reports no ad or there is no activity. The
            // delegate was confirmed non-null by the early return above.
            cgError.setExtra(String.format("RewardAd, %s unloading or loading fail.", preloadId));
            CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, preloadId, cgError);
        }
    }
}
