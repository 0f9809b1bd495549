package com.caltanix.sdk.typecollection;

/**
 * Names of the single BI events the SDK reports.
 */
public enum BiSingleEventName {
    /**
     * Revenue of one paid ad impression.
     */
    ad_revdata
}
