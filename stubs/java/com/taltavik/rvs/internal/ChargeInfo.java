/*
 * Stand-in for the maker's cloud billing record, which can't be had: the cloud service is never
 * paid for here.
 */
package com.taltavik.rvs.internal;

public class ChargeInfo {
    private final long packageId;

    ChargeInfo(long packageId) {
        this.packageId = packageId;
    }

    /** Always false: nothing can be bought here. */
    public boolean isCharged() {
        return false;
    }
}
