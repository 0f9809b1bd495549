// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): starts the SDK, keeps the request
// settings, opens the ad inspector. Results are delivered on the main thread, as on a device.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    public static final String VERSION = "24.0.0";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        MAIN.post(() -> {
            // The only adapter here is the SDK's own ad network.
            Map<String, AdapterStatus> map = new HashMap<>();
            map.put(MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY, "Ready"));
            listener.onInitializationComplete(new InitializationStatus(map));
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        // The inspector has nothing to show here: it closes at once, normally.
        MAIN.post(() -> listener.onAdInspectorClosed(null));
    }
}
