package com.caltanix.sdk.model.compliancesuite;

/**
 * The install id, user status and significant (most recent approval) date of an age check.
 */
public class CGGlobalAgeSignals {
    private String installID;
    private Integer userStatus;
    private String significantDate;

    public String getInstallID() {
        return installID;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public Integer getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(Integer userStatus) {
        this.userStatus = userStatus;
    }

    public String getSignificantDate() {
        return significantDate;
    }

    public void setSignificantDate(String significantDate) {
        this.significantDate = significantDate;
    }
}
