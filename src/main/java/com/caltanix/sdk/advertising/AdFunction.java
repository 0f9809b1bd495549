package com.caltanix.sdk.advertising;

/**
 * One ad format of one network, addressed by ad unit id.
 */
public interface AdFunction {
    boolean isAdLoaded(String adUnitId);

    void loadAd(String adUnitId);

    void showAd(String adUnitId);
}
