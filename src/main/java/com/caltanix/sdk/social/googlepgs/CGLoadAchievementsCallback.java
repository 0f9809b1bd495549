/*
 * Callback for loading achievements: the list of CGAchievement on success, or otherwise the error
 * that stopped the load.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;

import java.util.List;

public interface CGLoadAchievementsCallback {
    void onSuccess(List<CGAchievement> achievements);

    void onError(CGError error);
}
