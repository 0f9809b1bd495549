package com.caltanix.sdk.api;

/**
 * The minor-privacy module's service: keeps the player's adult status, age tag and guardian
 * consent, and clears them.
 */
public interface CGMinorPrivacyService {
    void setMinorPrivacyInfo(int adult, int ageTag, int parentsAuthorized);

    void clearMinorPrivacyInfo();
}
