// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the error the ad inspector reports when it closes abnormally.
package com.google.android.gms.ads;

public class AdInspectorError extends AdError {
    public AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
