package com.welvitro.ccollab.datamodel.search;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The object that represents search settings required for Oracle Text
 */
public class SearchSettings implements IsSerializable {
    /**
     * One bit per field in changedFields. Each must be a distinct power of two, and a new field
     * needs the next free bit, 0x100.
     */
    public static final int USE_ORACLE_TEXT                        = 0x01;
    public static final int CTX_INDEX_SYNC_TYPE                    = 0x02;
    public static final int CTX_INDEX_SYNC_INTERVAL                = 0x04;
    public static final int CTX_INDEX_SYNC_INTERVAL_CUSTOM_VALUE   = 0x08;
    public static final int SHOULD_SYNCHRONIZE_CTX_INDICES         = 0x10;
    public static final int SHOULD_OPTIMIZE_CTX_INDICES            = 0x20;
    public static final int CTX_INDEX_OPTIMIZE_MODE                = 0x40;
    public static final int CTX_INDEX_OPTIMIZE_MAX_TIME            = 0x80;

    /**
     * GWT serialization sends changedFields along with the values. A new object starts with nulls,
     * false and no flags.
     */
    private boolean                 useOracleText;
    private CtxIndexSyncType        ctxIndexSyncType;
    private CtxIndexSyncInterval    ctxIndexSyncInterval;
    private String                  ctxIndexSyncIntervalCustomValue;
    private boolean                 shouldSynchronizeCtxIndices;
    private boolean                 shouldOptimizeCtxIndices;
    private CtxIndexOptimizeMode    ctxIndexOptimizeMode;
    private CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime;

    private int                     changedFields = 0;

    /**
     * GWT RPC serialization needs this no-argument constructor.
     */
    public SearchSettings() {
    }

    /**
     * Copies the values but not the change flags, so the copy starts unchanged. A null source
     * gives the same result as the no-argument constructor.
     */
    public SearchSettings(SearchSettings searchSettings) {
        if (searchSettings != null) {
            this.changedFields = 0;
            this.useOracleText = searchSettings.useOracleText();
            this.ctxIndexSyncType = searchSettings.getCtxIndexSyncType();
            this.ctxIndexSyncInterval = searchSettings.getCtxIndexSyncInterval();
            this.ctxIndexSyncIntervalCustomValue = searchSettings.getCtxIndexSyncIntervalCustomValue();
            this.shouldSynchronizeCtxIndices = searchSettings.shouldSynchronizeCtxIndices;
            this.shouldOptimizeCtxIndices = searchSettings.shouldOptimizeCtxIndices();
            this.ctxIndexOptimizeMode = searchSettings.getCtxIndexOptimizeMode();
            this.ctxIndexOptimizeMaxTime = searchSettings.getCtxIndexOptimizeMaxTime();
        }
    }

    /**
     * Resets flags of modified fields.
     */
    public void resetChangedFlags() {
        changedFields = 0;
    }

    /**
     * Whether at least one setting field was modified after creating or resetting a SearchSettings object?
     * @return true or false
     */
    public boolean isChanged() {
        return changedFields != 0;
    }

    /**
     * Was the specific setting field modified?
     * @param fieldMask mask of the setting field to check
     * @return true or false
     */
    public boolean isChanged(int fieldMask) {
        // True only if every bit in the mask is set. For example, isChanged(0x03) needs both
        // USE_ORACLE_TEXT and CTX_INDEX_SYNC_TYPE flagged, and isChanged(0) is always true.
        return (changedFields & fieldMask) == fieldMask;
    }

    /**
     * Was at least one setting field related to Oracle Text indices modified?
     * @return true or false
     */
    public boolean isCtxIndicesSettingsChanged() {
        // Mask 0x0F: a change to any one of the first four fields is enough.
        int haveChangedSettings = USE_ORACLE_TEXT | CTX_INDEX_SYNC_TYPE | CTX_INDEX_SYNC_INTERVAL | CTX_INDEX_SYNC_INTERVAL_CUSTOM_VALUE;
        return (changedFields & haveChangedSettings) != 0;
    }

    public boolean isCtxIndicesSynchronizeSettingsChanged() {
        // True only when the request was changed to true. Turning it off never triggers a run.
        return isChanged(SHOULD_SYNCHRONIZE_CTX_INDICES) && shouldSynchronizeCtxIndices();
    }

    public boolean isCtxIndicesOptimizeSettingsChanged() {
        int haveChangedSettings = SHOULD_OPTIMIZE_CTX_INDICES | CTX_INDEX_OPTIMIZE_MODE | CTX_INDEX_OPTIMIZE_MAX_TIME;
        // Mask 0xE0. A changed mode or max time triggers optimization only while
        // shouldOptimizeCtxIndices is true.
        return (changedFields & haveChangedSettings) != 0 && shouldOptimizeCtxIndices();
    }

    /**
     * Whether Oracle Text-based search is enabled?
     * @return true or false
     */
    public boolean useOracleText() {
        return useOracleText;
    }

    public void setUseOracleText(boolean useOracleText) {
        // Setters flag only a real change, and a flag stays set even if the value is later set
        // back. Setting true, then false, then true still reports USE_ORACLE_TEXT as changed.
        if (this.useOracleText != useOracleText) {
            this.useOracleText = useOracleText;
            this.changedFields |= USE_ORACLE_TEXT;
        }
    }

    /**
     * The method that determines when to synchronize Oracle Text indices
     * @return Oracle Text indices sync type
     */
    public CtxIndexSyncType getCtxIndexSyncType() {
        return ctxIndexSyncType;
    }

    public void setCtxIndexSyncType(CtxIndexSyncType ctxIndexSyncType) {
        if (this.ctxIndexSyncType != ctxIndexSyncType) {
            this.ctxIndexSyncType = ctxIndexSyncType;
            this.changedFields |= CTX_INDEX_SYNC_TYPE;
        }
    }

    /**
     * The interval at which indices should be synchronized
     * @return synchronization interval
     */
    public CtxIndexSyncInterval getCtxIndexSyncInterval() {
        return ctxIndexSyncInterval;
    }

    public void setCtxIndexSyncInterval(CtxIndexSyncInterval ctxIndexSyncInterval) {
        if (this.ctxIndexSyncInterval != ctxIndexSyncInterval) {
            this.ctxIndexSyncInterval = ctxIndexSyncInterval;
            this.changedFields |= CTX_INDEX_SYNC_INTERVAL;
        }
    }

    /**
     * Returns a raw Oracle Text sync interval value.
     * @return a raw sync interval value
     */
    public String getCtxIndexSyncIntervalCustomValue() {
        return ctxIndexSyncIntervalCustomValue;
    }

    public void setCtxIndexSyncIntervalCustomValue(String ctxIndexSyncIntervalCustomValue) {
        // Null and the empty string compare equal, so replacing null with "" neither raises the
        // flag nor stores the new value.
        if (!Strings.nullToEmpty(this.ctxIndexSyncIntervalCustomValue).equals(Strings.nullToEmpty(ctxIndexSyncIntervalCustomValue))) {
            this.ctxIndexSyncIntervalCustomValue = ctxIndexSyncIntervalCustomValue;
            this.changedFields |= CTX_INDEX_SYNC_INTERVAL_CUSTOM_VALUE;
        }
    }

    /**
     * Whether to synchronize Oracle Text indices after applying new settings
     * @return true or false
     */
    public boolean shouldSynchronizeCtxIndices() {
        return shouldSynchronizeCtxIndices;
    }

    public void setShouldSynchronizeCtxIndices(boolean shouldSynchronizeCtxIndices) {
        if (this.shouldSynchronizeCtxIndices != shouldSynchronizeCtxIndices) {
            this.shouldSynchronizeCtxIndices = shouldSynchronizeCtxIndices;
            this.changedFields |= SHOULD_SYNCHRONIZE_CTX_INDICES;
        }
    }

    /**
     * Whether to optimize Oracle Text indices after applying new settings
     * @return true or false
     */
    public boolean shouldOptimizeCtxIndices() {
        return shouldOptimizeCtxIndices;
    }

    public void setShouldOptimizeCtxIndices(boolean shouldOptimizeCtxIndices) {
        if (this.shouldOptimizeCtxIndices != shouldOptimizeCtxIndices) {
            this.shouldOptimizeCtxIndices = shouldOptimizeCtxIndices;
            this.changedFields |= SHOULD_OPTIMIZE_CTX_INDICES;
        }
    }

    /**
     * If {@link #shouldOptimizeCtxIndices()} returns true, the mode of Oracle Text indices optimization.
     * @return Oracle Text indices optimization mode
     */
    public CtxIndexOptimizeMode getCtxIndexOptimizeMode() {
        return ctxIndexOptimizeMode;
    }

    public void setCtxIndexOptimizeMode(CtxIndexOptimizeMode optimizeMode) {
        if (this.ctxIndexOptimizeMode != optimizeMode){
            this.ctxIndexOptimizeMode = optimizeMode;
            this.changedFields |= CTX_INDEX_OPTIMIZE_MODE;
        }
    }

    /**
     * If {@link #shouldOptimizeCtxIndices()} returns true, the maximum amount of time to run Oracle Text indices optimization.
     * @return optimization time
     */
    public CtxIndexOptimizeMaxTime getCtxIndexOptimizeMaxTime() {
        return ctxIndexOptimizeMaxTime;
    }

    public void setCtxIndexOptimizeMaxTime(CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime) {
        if (this.ctxIndexOptimizeMaxTime != ctxIndexOptimizeMaxTime) {
            this.ctxIndexOptimizeMaxTime = ctxIndexOptimizeMaxTime;
            this.changedFields |= CTX_INDEX_OPTIMIZE_MAX_TIME;
        }
    }
}
