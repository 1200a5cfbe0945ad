package com.welvitro.ccollab.statistic;

/**
 * Usage statistics go to an outside analytics service that is not rebuilt, so collection is off.
 */
public final class StatisticCollectionSystemHelper {
    private StatisticCollectionSystemHelper() {
    }

    public static boolean isStatisticCollectionSystemEnabled() {
        return false;
    }
}
