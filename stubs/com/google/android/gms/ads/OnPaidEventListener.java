// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): told of each paid event of an ad.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
