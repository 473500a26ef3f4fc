/*
 * Stand-in for the maker's cloud billing query, which can't be had: every package is unpaid.
 */
package com.taltavik.rvs.internal;

public class RvsInternal {
    private static final RvsInternal instance = new RvsInternal();

    public static RvsInternal getRvsInternalInstance() {
        return instance;
    }

    /** The billing record of a package (-1: any); always unpaid. */
    public ChargeInfo getChargeInfoByPackageId(long packageId, int cameraCount) {
        return new ChargeInfo(packageId);
    }
}
