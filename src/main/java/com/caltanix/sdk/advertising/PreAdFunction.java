package com.caltanix.sdk.advertising;

/**
 * The preload path of one ad format, addressed by preload id.
 */
public interface PreAdFunction {
    boolean hasPreAdLoaded(String preloadId);

    void preloadAd(String preloadId, int bufferSize);

    void showPreAd(String preloadId);
}
