// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a rewarded ad of one ad unit. Loading and
// showing report through the callbacks on the main thread, as on a device. Each ad pays REVENUE_MICROS
// (estimated, in CURRENCY) and gives REWARD_AMOUNT of REWARD_TYPE.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    public static final String DOMAIN = "com.google.android.gms.ads";
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final long REVENUE_MICROS = 15000;
    public static final String CURRENCY = "USD";
    public static final int REWARD_AMOUNT = 10;
    public static final String REWARD_TYPE = "coins";

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Unlike the real SDK, this stub ignores the context and request and makes no network call:
     * any non-empty ad unit id loads.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is empty.", DOMAIN));
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /**
     * Unlike the real SDK, the activity is ignored and no ad is shown. One main-thread task
     * reports shown, one fixed paid event, the reward and then dismissal, so the reward is never
     * skipped.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        boolean reused = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (reused) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED, "The ad has already been shown.", DOMAIN));
                }
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(AdValue.PRECISION_ESTIMATED, CURRENCY, REVENUE_MICROS));
            }
            listener.onUserEarnedReward(new RewardItem(REWARD_AMOUNT, REWARD_TYPE));
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
