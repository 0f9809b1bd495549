/*
 * Two-way result: on success, whether the custom age rule judged the user an adult; otherwise, the
 * error.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Result of CGAgeInfoManager.setCustomRuleAgeInfo.
 */
public interface SetCustomRuleAgeInfoListener {
    void onSetCustomRuleAgeInfoSuccess(boolean isAdult);

    void onSetCustomRuleAgeInfoFailed(CGError error);
}
