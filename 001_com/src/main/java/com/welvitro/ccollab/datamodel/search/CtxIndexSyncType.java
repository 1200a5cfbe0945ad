/*
 * Lists how pending CTX index changes are synced and builds the matching SYNC clause for index
 * DDL. Manual and on-commit return fixed text. Periodic builds an EVERY clause from a
 * CtxIndexSyncInterval or a custom string. fromValue turns a stored number back into a type and
 * falls back to MANUAL.
 */
package com.welvitro.ccollab.datamodel.search;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum CtxIndexSyncType implements IsSerializable {

    /**
     * Ignores both arguments and always returns the same clause.
     */
    MANUAL(0, "Manual") {
        @Override
        public String getSyncClause(CtxIndexSyncInterval syncInterval, String syncIntervalCustomValue) {
            return "SYNC (MANUAL)";
        }
    },

    /**
     * Ignores both arguments like MANUAL.
     */
    ON_COMMIT(1, "On Commit") {
        @Override
        public String getSyncClause(CtxIndexSyncInterval syncInterval, String syncIntervalCustomValue) {
            return "SYNC (ON COMMIT)";
        }
    },

    /**
     * Needs a non-null interval. FIFTEEN_MINUTES gives SYNC (EVERY "sysdate+(15/1440)"), while
     * CUSTOM puts syncIntervalCustomValue between the quotes as given.
     */
    AUTOMATIC(2, "Periodic") {
        @Override
        public String getSyncClause(CtxIndexSyncInterval syncInterval, String syncIntervalCustomValue) {
            if (syncInterval == CtxIndexSyncInterval.CUSTOM) {
                return "SYNC (EVERY \"" + syncIntervalCustomValue + "\")";
            } else {
                return "SYNC (EVERY \"" + syncInterval.getIntervalValue() + "\")";
            }
        }
    };

    public static final CtxIndexSyncType DEFAULT_VALUE = MANUAL;

    private final int value;
    private final String label;

    CtxIndexSyncType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * An unknown number, such as 3, gives MANUAL.
     */
    public static CtxIndexSyncType fromValue(int value) {
        for (CtxIndexSyncType ctxIndexSyncType : values()) {
            if (ctxIndexSyncType.getValue() == value) {
                return ctxIndexSyncType;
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

    public abstract String getSyncClause(CtxIndexSyncInterval syncInterval, String syncIntervalCustomValue);

    /**
     * Repeats the labels given to the constants above; editing one copy leaves the other
     * unchanged.
     */
    private static class Constants {
        static final String MANUAL_TYPE_TITLE = "Manual";
        static final String ON_COMMIT_TYPE_TITLE = "On Commit";
        static final String AUTOMATIC_TYPE_TITLE = "Periodic";
    }
}
