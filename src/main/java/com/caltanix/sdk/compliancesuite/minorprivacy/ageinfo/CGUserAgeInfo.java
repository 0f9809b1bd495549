package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

/**
 * The age the game reports: an age tag (1 or above) and, optionally, the age rule it came from.
 */
public class CGUserAgeInfo {
    public int ageTag;
    public CGUserAgeRuleInfo ageRuleInfo;

    @Override
    public String toString() {
        return "CGUserAgeInfo{ageTag=" + ageTag + ", ageRuleInfo=" + ageRuleInfo + "}";
    }
}
