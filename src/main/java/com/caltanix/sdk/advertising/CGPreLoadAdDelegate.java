package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * The game's listener for preload events, by preload id.
 */
public interface CGPreLoadAdDelegate {
    void onAdPreloaded(String preloadId);

    void onAdFailedToPreload(String preloadId, CGError error);

    void onAdPreloadedExhaustedForPreloadID(String preloadId);
}
