package com.caltanix.sdk.compliancesuite;

import org.json.JSONObject;

/**
 * Common shape of the compliance suite modules: each one is set up from its JSON config and
 * drops its per-user state when the user logs out.
 */
public abstract class BaseComplianceSuiteHelper {
    protected volatile boolean moduleInitialized;

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void onUserLogout();
}
