package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Result of CGAgeInfoManager.setAgeInfo: a null error means success.
 */
public interface SetAgeInfoDelegate {
    void onSetAgeInfoDelegate(CGError error);
}
