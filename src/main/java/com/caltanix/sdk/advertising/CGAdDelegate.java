/*
 * Callbacks a game implements to follow ads: network start-up by type, then, per duty and ad unit
 * id, the load, open, click, close and failure events, and finally the reward granted with its
 * amount and type.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * The game's listener for ad events.
 */
public interface CGAdDelegate {
    void onAdInited(CGAdvertising.CGAdvertisingType type);

    void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);

    void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);

    void onRewarded(String adUnitId, int amount, String type);
}
