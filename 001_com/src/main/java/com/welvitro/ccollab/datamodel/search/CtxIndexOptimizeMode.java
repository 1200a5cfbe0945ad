/*
 * Lists the CTX index optimization levels, each with a stored number, the level parameter string,
 * a label and a description. Each constant overrides getMaxTimeParamValue to decide whether a
 * CtxIndexOptimizeMaxTime value goes with it. fromValue turns a stored number back into a mode and
 * falls back to FAST.
 */
package com.welvitro.ccollab.datamodel.search;

public enum CtxIndexOptimizeMode {

    /**
     * Returns null whatever max time is given, so FAST carries no time-limit value.
     */
    FAST(0, "CTX_DDL.OPTLEVEL_FAST", "Fast", "Compacts fragmented rows, keeps old data (deleted rows).") {
        @Override
        public String getMaxTimeParamValue(CtxIndexOptimizeMaxTime maxTime) {
            return null;
        }
    },

    /**
     * The only mode that returns the max time's parameter string, such as "15" for
     * FIFTEEN_MINUTES.
     */
    FULL(1, "CTX_DDL.OPTLEVEL_FULL", "Full", "Optimizes the entire index or a portion of the index. Compacts rows and removes old data (deleted rows). " +
            "Optimizing in full mode runs even when there are no deleted rows.") {
        @Override
        public String getMaxTimeParamValue(CtxIndexOptimizeMaxTime maxTime) {
            return maxTime.getParamValue();
        }
    },

    /**
     * Returns null like FAST, so any max time chosen is ignored for a rebuild.
     */
    REBUILD(2, "CTX_DDL.OPTLEVEL_REBUILD", "Rebuild", "Rebuilds the index table to produce more compact token info rows. " +
            "Like FULL optimize, this mode also deletes information pertaining to deleted rows of the base table.") {
        @Override
        public String getMaxTimeParamValue(CtxIndexOptimizeMaxTime maxTime) {
            return null;
        }
    };

    public static final CtxIndexOptimizeMode DEFAULT_VALUE = FAST;

    private final int value;
    private final String paramValue;
    private final String label;
    private final String description;

    CtxIndexOptimizeMode(int value, String paramValue, String label, String description) {
        this.value = value;
        this.paramValue = paramValue;
        this.label = label;
        this.description = description;
    }

    /**
     * Matches on the stored number 0, 1 or 2; any other number, such as 5, gives FAST.
     */
    public static CtxIndexOptimizeMode fromValue(int value) {
        for (CtxIndexOptimizeMode ctxIndexOptimizeMode : values()) {
            if (ctxIndexOptimizeMode.getValue() == value) {
                return ctxIndexOptimizeMode;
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

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for FAST and REBUILD and the chosen max-time parameter for FULL.
     */
    public abstract String getMaxTimeParamValue(CtxIndexOptimizeMaxTime maxTime);

    /**
     * Repeats the title and description text given to the constants above; changing one copy does
     * not change the other.
     */
    private static class Constants {
        static final String FAST_MODE_TITLE = "Fast";
        static final String FAST_MODE_DESCRIPTION = "Compacts fragmented rows, keeps old data (deleted rows).";

        static final String FULL_MODE_TITLE = "Full";
        static final String FULL_MODE_DESCRIPTION = "Optimizes the entire index or a portion of the index. Compacts rows and removes old data (deleted rows). " +
                "Optimizing in full mode runs even when there are no deleted rows.";

        static final String REBUILD_MODE_TITLE = "Rebuild";
        static final String REBUILD_MODE_DESCRIPTION = "Rebuilds the index table to produce more compact token info rows. " +
                "Like FULL optimize, this mode also deletes information pertaining to deleted rows of the base table.";
    }
}
