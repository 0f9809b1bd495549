package com.caltanix.sdk.compliancesuite.regionalcompliance;

/**
 * Age compliance state handed to the game: the Play age-signals user status, 1 when a supervised
 * user's approval of a significant update is pending or was denied (else 0), and the date of the
 * most recent approval as "yyyy-MM-dd HH:mm:ss".
 */
public class CGAgeComplianceAuthInfo {
    public int userStatus;
    public int significantUpdate;
    public String lastApprovalTime;
}
