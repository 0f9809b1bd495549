/*
 * Callback for an achievement change that returns no data: success, or the error.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;

public interface CGAchievementsCallback {
    void onSuccess();

    void onError(CGError error);
}
