package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;

public interface CGAchievementsResultCallback {
    /**
     * @param unlocked true when the achievement is unlocked after the change
     */
    void onSuccess(boolean unlocked);

    void onError(CGError error);
}
