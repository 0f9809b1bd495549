/*
 * Plain mutable holder with no checks: each setter stores its value as given, so fields stay null
 * or 0 until set.
 */
package com.caltanix.sdk.model.compliancesuite;

/**
 * Age signals of the user with the source they came from and the user's age range.
 */
public class CGGlobalAgeComplianceResult {
    private String signalSource;
    /**
     * Held by reference, so later changes to the signals object show through getAgeSignals.
     */
    private CGGlobalAgeSignals ageSignals;
    /**
     * Both bounds default to 0 when unset, which a reader cannot tell apart from a real bound of
     * 0.
     */
    private int lowerBound;
    private int upperBound;

    public String getSignalSource() {
        return signalSource;
    }

    public void setSignalSource(String signalSource) {
        this.signalSource = signalSource;
    }

    public CGGlobalAgeSignals getAgeSignals() {
        return ageSignals;
    }

    public void setAgeSignals(CGGlobalAgeSignals ageSignals) {
        this.ageSignals = ageSignals;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }
}
