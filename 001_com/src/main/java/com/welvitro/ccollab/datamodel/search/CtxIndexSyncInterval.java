/*
 * Lists the intervals for periodic CTX index sync, each with its minutes, a label and an Oracle
 * date expression. Each expression adds a fraction of a day to sysdate, so 5/1440 is five minutes
 * and 2/24 is two hours. CtxIndexSyncType.AUTOMATIC puts the expression into its sync clause, and
 * fromValue falls back to five minutes.
 */
package com.welvitro.ccollab.datamodel.search;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum CtxIndexSyncInterval implements IsSerializable {

    FIVE_MINUTES(5, "5 min", "sysdate+(5/1440)"),
    TEN_MINUTES(10, "10 min", "sysdate+(10/1440)"),
    FIFTEEN_MINUTES(15, "15 min", "sysdate+(15/1440)"),
    THIRTY_MINUTES(30, "30 min", "sysdate+(30/1440)"),
    ONE_HOUR(60, "1 hour", "sysdate+(1/24)"),
    TWO_HOURS(120, "2 hours", "sysdate+(2/24)"),
    FOUR_HOURS(240, "4 hours", "sysdate+(4/24)"),
    EIGHT_HOURS(480, "8 hours", "sysdate+(8/24)"),
    PER_DAY(1440, "24 hours", "sysdate+(1)"),
    /**
     * CUSTOM keeps the five-minute expression, but AUTOMATIC puts the caller's custom string in
     * its place.
     */
    CUSTOM(0, "Custom", "sysdate+(5/1440)");

    public static final CtxIndexSyncInterval DEFAULT_VALUE = FIVE_MINUTES;

    private final int value;
    private final String label;
    private final String intervalValue;

    CtxIndexSyncInterval(int value, String label, String intervalValue) {
        this.value = value;
        this.label = label;
        this.intervalValue = intervalValue;
    }

    /**
     * A stored 0 maps to CUSTOM; a number with no matching constant, such as 7, maps to
     * FIVE_MINUTES.
     */
    public static CtxIndexSyncInterval fromValue(int value) {
        for (CtxIndexSyncInterval ctxIndexSyncInterval : values()) {
            if (ctxIndexSyncInterval.getValue() == value) {
                return ctxIndexSyncInterval;
            }
        }
        return DEFAULT_VALUE;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getIntervalValue() {
        return intervalValue;
    }
}
