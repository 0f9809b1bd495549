// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): what to preload: ad unit id and buffer size.
package com.google.android.gms.ads.preload;

public class PreloadConfiguration {
    private final String adUnitId;
    private final int bufferSize;

    private PreloadConfiguration(String adUnitId, int bufferSize) {
        this.adUnitId = adUnitId;
        this.bufferSize = bufferSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public static class Builder {
        private final String adUnitId;
        private int bufferSize;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(adUnitId, bufferSize);
        }
    }
}
