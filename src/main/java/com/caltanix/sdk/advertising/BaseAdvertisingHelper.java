/*
 * Abstract contract an ad network module implements: it is started from a JSON config, then loads,
 * checks and shows ads by ad unit id, with the format passed as an AdFunction so one module can
 * serve every format. A separate preload path is keyed by duty and id. Ad events go to the
 * CGAdDelegate it holds, and preload results go to a CGPreLoadAdDelegate.
 */
package com.caltanix.sdk.advertising;

import org.json.JSONObject;

/**
 * What every ad network module offers. moduleInitialized is set once the network's SDK has started.
 */
public abstract class BaseAdvertisingHelper {
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject jsonObject) throws Exception;

    public abstract boolean isModuleInitialized();

    public abstract void onUserLogin(String uid);

    public abstract boolean isUserLoginRequired();

    public abstract boolean isAdLoaded(AdFunction function, String adUnitId);

    public abstract void loadAd(AdFunction function, String adUnitId);

    public abstract void showAd(AdFunction function, String adUnitId);

    public abstract void setDelegate(CGAdDelegate delegate);

    public abstract CGAdDelegate getDelegate();

    public abstract void setPreLoadAdDelegate(CGPreLoadAdDelegate delegate);

    public abstract void preloadAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitId, int bufferSize);

    public abstract boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty adType, String adUnitId);

    public abstract void showPreAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitId);
}
