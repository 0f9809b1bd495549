/*
 * Two-way result: the age-rule data URL on success, or the error explaining why it could not be
 * obtained.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Result of CGAgeInfoManager.requestAgeRuleDataUrl.
 */
public interface RequestAgeRuleDataUrlListener {
    void onRequestAgeRuleDataUrlSuccess(String url);

    void onRequestAgeRuleDataUrlFailed(CGError error);
}
