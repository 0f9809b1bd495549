// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the preloader. start fills a buffer of
// bufferSize ads per preload id and reports each as preloaded; pollAd hands out one ad and reports
// the id exhausted when it took the last one. Callbacks run on the main thread.
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RewardedAdPreloader {
    private static final Map<String, Queue<RewardedAd>> buffers = new ConcurrentHashMap<>();
    private static final Map<String, PreloadCallbackV2> callbacks = new ConcurrentHashMap<>();

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Queue<RewardedAd> buffer = new ConcurrentLinkedQueue<>();
        callbacks.put(preloadId, callback);
        buffers.put(preloadId, buffer);
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < configuration.getBufferSize(); i++) {
            RewardedAd ad = new RewardedAd(configuration.getAdUnitId());
            buffer.add(ad);
            main.post(() -> callback.onAdPreloaded(preloadId, ad.getResponseInfo()));
        }
    }

    public static boolean isAdAvailable(String preloadId) {
        Queue<RewardedAd> buffer = buffers.get(preloadId);
        return buffer != null && !buffer.isEmpty();
    }

    public static RewardedAd pollAd(String preloadId) {
        Queue<RewardedAd> buffer = buffers.get(preloadId);
        RewardedAd ad = buffer == null ? null : buffer.poll();
        if (ad != null && buffer.isEmpty()) {
            PreloadCallbackV2 callback = callbacks.get(preloadId);
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdsExhausted(preloadId));
        }
        return ad;
    }
}
