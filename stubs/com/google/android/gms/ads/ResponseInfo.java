// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the response an ad was served from, naming the mediation adapter that served it.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    @Override
    public String toString() {
        return "{\"Mediation Adapter Class Name\":\"" + mediationAdapterClassName + "\"}";
    }
}
