package com.welvitro.ccollab.statistic;

/**
 * Stand-in for the page script of the outside analytics service, which is not rebuilt: there is
 * no script to load.
 */
public final class MixPanelStatisticCollectionSystemHelper {
    private MixPanelStatisticCollectionSystemHelper() {
    }

    public static String getInitializeScript() {
        return "";
    }
}
