package com.welvitro.ccollab.datamodel.search;

public interface ISearchManager {

    /**
     * Gets the search settings.
     *
     * @return search settings object.
     */
    SearchSettings getSearchSettings();

    /**
     * Applies the search settings.
     *
     * @param searchSettings search settings object to apply.
     */
    void applySearchSettings(SearchSettings searchSettings);

    /**
     * Check the Oracle Text Search for availability.
     *
     * @return True if Oracle Text Search is available, false otherwise.
     */
    boolean isOracleTextSearchAvailable();

    /**
     * Enables CTX indices.
     *
     * @param ctxIndexSyncType     pending DML sync type
     * @param ctxIndexSyncInterval pending DML sync interval
     * @param ctxIndexSyncIntervalCustomValue interval expression used with the custom sync interval
     */
    void enableOracleCtxIndices(CtxIndexSyncType ctxIndexSyncType, CtxIndexSyncInterval ctxIndexSyncInterval, String ctxIndexSyncIntervalCustomValue);

    /**
     * Disables CTX indices.
     */
    void disableOracleCtxIndices();

    /**
     * Synchronizes CTX indices (sync pending DML statements).
     */
    void runOracleCtxIndicesSynchronization();

    /**
     * Optimizes CTX indices.
     */
    void runOracleCtxIndicesOptimization(CtxIndexOptimizeMode ctxIndexOptimizeMode, CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime);
}
