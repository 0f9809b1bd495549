// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): told of each preloaded ad, of preload
// failures and of an emptied buffer, by preload id.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    public abstract void onAdPreloaded(String preloadId, ResponseInfo responseInfo);

    public abstract void onAdFailedToPreload(String preloadId, AdError adError);

    public abstract void onAdsExhausted(String preloadId);
}
