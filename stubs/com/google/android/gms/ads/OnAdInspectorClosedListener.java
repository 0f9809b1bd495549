// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): told when the ad inspector closes (null error when it closed normally).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError adInspectorError);
}
