package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

/**
 * An age rule: the country it applies to and its version (for example "1.0").
 */
public class CGUserAgeRuleInfo {
    public String countryCode;
    public String version;

    @Override
    public String toString() {
        return "CGUserAgeRuleInfo{countryCode=" + countryCode + ", version=" + version + "}";
    }
}
