/*
 * Lists the maximum run times offered for a CTX index optimization, each with its minutes, the
 * parameter string and a display label. UNLIMITED uses 0 minutes and a named constant in place of
 * a number. fromValue maps stored minutes back to a constant, and IsSerializable lets GWT send the
 * enum to the client.
 */
package com.welvitro.ccollab.datamodel.search;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum CtxIndexOptimizeMaxTime implements IsSerializable {

    FIVE_MINUTES(5, "5", "5 min"),
    TEN_MINUTES(10, "10", "10 min"),
    FIFTEEN_MINUTES(15, "15", "15 min"),
    THIRTY_MINUTES(30, "30", "30 min"),
    ONE_HOUR(60, "60", "1 hour"),
    TWO_HOURS(120, "120", "2 hours"),
    FOUR_HOURS(240, "240", "4 hours"),
    EIGHT_HOURS(480, "480", "8 hours"),
    UNLIMITED(0, "CTX_DDL.MAXTIME_UNLIMITED", "Unlimited");

    public static final CtxIndexOptimizeMaxTime DEFAULT_VALUE = FIFTEEN_MINUTES;

    private final int value;
    private final String paramValue;
    private final String label;

    CtxIndexOptimizeMaxTime(int value, String paramValue, String label) {
        this.value = value;
        this.paramValue = paramValue;
        this.label = label;
    }

    /**
     * Scans the constants in order for equal minutes. An unknown value falls back to the default,
     * so 45 gives FIFTEEN_MINUTES, while 0 gives UNLIMITED.
     */
    public static CtxIndexOptimizeMaxTime fromValue(int value) {
        for (CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime : values()) {
            if (ctxIndexOptimizeMaxTime.getValue() == value) {
                return ctxIndexOptimizeMaxTime;
            }
        }
        return DEFAULT_VALUE;
    }

    public int getValue() {
        return value;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getLabel() {
        return label;
    }
}
