// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the reward a rewarded ad gives: amount and type.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
