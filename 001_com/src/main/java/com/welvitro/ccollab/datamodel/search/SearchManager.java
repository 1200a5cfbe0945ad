/*
 * Stores Oracle Text search settings as metadata values and maintains Oracle Text indices on every
 * table and field pair listed in DatabaseConverter11.COLUMNS_TO_CTX_INDEX_V11. getSearchSettings
 * reads the stored values and falls back to defaults. applySearchSettings writes back only the
 * fields the caller changed, then enables or disables the indices, synchronizes them or optimizes
 * them, depending on the change flags. Whether Oracle Text is usable is decided by a diagnostics
 * check whose result is held in static fields shared by all instances and guarded by checkLock.
 * Index creation, synchronization and optimization are serialized across instances by the static
 * actionsLock.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.database.converters.DatabaseConverter11;
import com.welvitro.ccollab.database.helpers.DatabaseHelper;
import com.welvitro.ccollab.datamodel.BooleanOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.IOracleDatabaseDialect;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that is used to communicate with the search features (Oracle Text).
 */
public class SearchManager implements ISearchManager {
    /**
     * Metadata category and key names for the stored settings; createSystemMetaData registers
     * these keys only when the database is Oracle.
     */
    private final static String METADATA_CATEGORY                  = "SearchManagerData";
    private final static String SEARCH_ORACLE_USE_ORACLE_TEXT      = "SearchOracle_UseOracleText";
    private final static String SEARCH_ORACLE_SYNC_TYPE            = "SearchOracle_SyncType";
    private final static String SEARCH_ORACLE_SYNC_INTERVAL        = "SearchOracle_SyncInterval";
    private final static String SEARCH_ORACLE_SYNC_INTERVAL_CUSTOM_VALUE = "SearchOracle_SyncIntervalCustomValue";
    private final static String SEARCH_ORACLE_OPTIMIZE_MODE        = "SearchOracle_OptimizeMode";
    private final static String SEARCH_ORACLE_OPTIMIZE_MAX_TIME    = "SearchOracle_OptimizeMaxTime";

    private final static String ERROR_SEARCH_SETTINGS_PARAMETER_IS_NULL = "Search settings parameter cannot be null.";

    private final static String INFO_UPDATING_FIELD_INDEX_SYNC_PREFERENCE = "Updating index SYNC preference for the %s.%s field.";
    private final static String INFO_START_ORACLE_TEXT_DIAGNOSTICS        = "Starting Oracle Text diagnostics.";
    private final static String INFO_CHECKING_ORACLE_TEXT_PREFERENCES     = "Checking Oracle Text preferences.";
    private final static String INFO_CHECKING_ORACLE_TEXT_INDICES         = "Checking Oracle Text indices.";
    private final static String WARNING_HAVE_DIAGNOSTICS_ERRORS           = "Unable to use Oracle Text based search due to some diagnostics errors.";
    private final static String INFO_ORACLE_TEXT_DIAGNOSTICS_DONE         = "Oracle Text diagnostics completed successfully.";
    private final static String INFO_CHECKING_FIELD_INDEX                 = "Checking the index for the %s.%s field.";
    private final static String INFO_CREATING_FIELD_INDEX                 = "Creating the index for the %s.%s field.";
    private final static String INFO_SYNCHRONIZING_FIELD_INDEX            = "Synchronizing the index for the %s.%s field.";
    private final static String INFO_OPTIMIZING_FIELD_INDEX               = "Optimizing the index for the %s.%s field.";
    private final static String ERROR_UNABLE_CREATE_CTX_INDEX             = "Unable to create the index for the %s.%s field.";
    
    /**
     * Both locks are static, so they serialize work across every SearchManager instance. checkLock
     * guards the availability flags, and actionsLock guards index maintenance.
     */
    private final static Object checkLock      = new Object();
    private final static Object actionsLock    = new Object();

    /**
     * Starts true, so the first instance constructed runs diagnostics; it is cleared after any
     * check and by disableOracleCtxIndices, so later constructors skip the check unless it is
     * forced. It is read and written only inside checkLock.
     */
    private static boolean      shouldCheckOracleText = true;
    /**
     * Volatile because isOracleTextSearchAvailable reads it without taking checkLock.
     */
    private static volatile boolean isOracleTextAvailable;

    private final Log           log                       = LogFactory.getLog(getClass());

    private Engine              engine;
    private DatabaseConnection  databaseConnection;
    private MetaDataObject      metaDataObject;

    /**
     * Stays null when the connection dialect is not an Oracle dialect; each method that uses it is
     * reached only after an engine.isDatabaseOracle() check.
     */
    private IOracleDatabaseDialect    oracleDialect;

    public SearchManager(Engine engine, DatabaseConnection databaseConnection) {
        this.engine             = engine;
        this.databaseConnection = databaseConnection;

        IDatabaseDialect databaseDialect = this.databaseConnection.getDialect();
        if (databaseDialect instanceof IOracleDatabaseDialect) {
            this.oracleDialect = (IOracleDatabaseDialect) databaseDialect;
        }

        // Must be assigned before the check below, because isOracleTextEnabled reads the stored
        // flag from this object.
        this.metaDataObject = MetaDataObject.createFromCategory(engine, METADATA_CATEGORY, null);

        // Oracle may not have been installed. Let's check whether 
        // Oracle Text indices for text fields are in place and valid.
        // If something is wrong, let's disable and hide Oracle Text functionality.
        //
        checkOracleTextSearchAvailable(false);
    }

    /**
     * Creates necessary system level metadata for the search manager.
     * @param engine current engine instance
     */
    public static void createSystemMetaData(Engine engine) {
        if (engine.isDatabaseOracle()) {
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_USE_ORACLE_TEXT, MetaDataDescription.Type.CHARACTER, MetaDataDescription.class);
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_SYNC_TYPE,    MetaDataDescription.Type.INTEGER,   MetaDataDescription.class);
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_SYNC_INTERVAL,MetaDataDescription.Type.INTEGER,   MetaDataDescription.class);
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_SYNC_INTERVAL_CUSTOM_VALUE, MetaDataDescription.Type.STRING, MetaDataDescription.class);
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_OPTIMIZE_MODE, MetaDataDescription.Type.INTEGER, MetaDataDescription.class);
            engine.metaDataDescriptionCreate(METADATA_CATEGORY, SEARCH_ORACLE_OPTIMIZE_MAX_TIME, MetaDataDescription.Type.INTEGER, MetaDataDescription.class);
        }
    }

    /**
     * Returns search settings with default values.
     * @return default search settings
     */
    public static SearchSettings getDefaultSearchSettings() {
        // Setting useOracleText to false on a fresh object sets no flag because the field is
        // already false, while the other setters do set flags; resetChangedFlags below clears them
        // all, so the defaults count as unchanged.
        SearchSettings result = new SearchSettings();

        result.setUseOracleText(false);
        result.setCtxIndexSyncType(CtxIndexSyncType.DEFAULT_VALUE);
        result.setCtxIndexSyncInterval(CtxIndexSyncInterval.DEFAULT_VALUE);
        result.setCtxIndexSyncIntervalCustomValue("");
        result.setShouldOptimizeCtxIndices(false);
        result.setShouldSynchronizeCtxIndices(false);
        result.setCtxIndexOptimizeMode(CtxIndexOptimizeMode.DEFAULT_VALUE);
        result.setCtxIndexOptimizeMaxTime(CtxIndexOptimizeMaxTime.UNLIMITED);

        result.resetChangedFlags();
        return result;
    }

    /**
     * Updates sync type for fields which are configured to use Oracle Text search.
     * @param syncIntervalClause SYNC clause
     */
    private void updateOracleCtxIndicesSyncType(String syncIntervalClause) {
        // Each table and field pair gets one ALTER statement built by the dialect with the same
        // sync clause; the pairs are processed in the iteration order of that collection.
        for (Map.Entry<String, String> entry : DatabaseConverter11.COLUMNS_TO_CTX_INDEX_V11) {
            String rawTableName = entry.getKey();
            String rawFieldName = entry.getValue();
            log.info(String.format(INFO_UPDATING_FIELD_INDEX_SYNC_PREFERENCE, rawTableName, rawFieldName));

            String query = oracleDialect.getSqlAlterCtxIndexSync(rawTableName, rawFieldName, syncIntervalClause);
            DatabaseHelper.executeQueryIgnoreResult(databaseConnection, query, false);
        }
    }

    private boolean isOracleTextEnabled() {
        // The false argument is the fallback given to getBooleanFromChar, so Oracle Text counts as
        // off unless the stored character says otherwise.
        return BooleanOption.getBooleanFromChar(metaDataObject.getChar(SEARCH_ORACLE_USE_ORACLE_TEXT), false);
    }

    @Override
    public SearchSettings getSearchSettings() {
        SearchSettings result = new SearchSettings();
        SearchSettings defaultSearchSettings = getDefaultSearchSettings();

        // On a non-Oracle database the result keeps the bare constructor values: useOracleText is
        // false and the enum and string fields are null, not the defaults.
        if (engine.isDatabaseOracle()) {
            result.setUseOracleText(isOracleTextEnabled());
            // Each stored integer falls back to the default's integer and is then mapped back to
            // its enum through fromValue.
            result.setCtxIndexSyncType(CtxIndexSyncType.fromValue(metaDataObject.getInt(SEARCH_ORACLE_SYNC_TYPE, defaultSearchSettings.getCtxIndexSyncType().getValue())));
            result.setCtxIndexSyncInterval(CtxIndexSyncInterval.fromValue(metaDataObject.getInt(SEARCH_ORACLE_SYNC_INTERVAL, defaultSearchSettings.getCtxIndexSyncInterval().getValue())));
            result.setCtxIndexSyncIntervalCustomValue(metaDataObject.getString(SEARCH_ORACLE_SYNC_INTERVAL_CUSTOM_VALUE, defaultSearchSettings.getCtxIndexSyncIntervalCustomValue()));

            // The synchronize and optimize requests are never stored, so they always come back as
            // the default false; they act as one-shot requests that a caller sets to true before
            // applying.
            result.setShouldOptimizeCtxIndices(defaultSearchSettings.shouldOptimizeCtxIndices());
            result.setShouldSynchronizeCtxIndices(defaultSearchSettings.shouldSynchronizeCtxIndices());
            result.setCtxIndexOptimizeMode(CtxIndexOptimizeMode.fromValue(metaDataObject.getInt(SEARCH_ORACLE_OPTIMIZE_MODE, defaultSearchSettings.getCtxIndexOptimizeMode().getValue())));
            result.setCtxIndexOptimizeMaxTime(CtxIndexOptimizeMaxTime.fromValue(metaDataObject.getInt(SEARCH_ORACLE_OPTIMIZE_MAX_TIME, defaultSearchSettings.getCtxIndexOptimizeMaxTime().getValue())));
        }

        // Clearing the flags here means that only edits the caller makes afterwards are treated as
        // changes by applySearchSettings.
        result.resetChangedFlags();
        return result;
    }

    @Override
    public void applySearchSettings(SearchSettings searchSettings) {
        if (searchSettings == null) {
            throw new IllegalArgumentException(ERROR_SEARCH_SETTINGS_PARAMETER_IS_NULL);
        }

        if (engine.isDatabaseOracle() ) {
            // Starts from the stored value, so the enable or disable decision below uses the
            // current setting when the caller did not change USE_ORACLE_TEXT.
            boolean useOracleText = BooleanOption.getBooleanFromChar(metaDataObject.getChar(SEARCH_ORACLE_USE_ORACLE_TEXT), false);

            // Each field is persisted only when its flag is set, so unchanged stored values are
            // not overwritten. All writes happen before any index work, so getCurrentSyncClause,
            // called while creating indices, already sees the new values.
            if (searchSettings.isChanged(SearchSettings.USE_ORACLE_TEXT)) {
                useOracleText = searchSettings.useOracleText();
                metaDataObject.setChar(SEARCH_ORACLE_USE_ORACLE_TEXT, BooleanOption.getValue(useOracleText));
            }
            if (searchSettings.isChanged(SearchSettings.CTX_INDEX_SYNC_TYPE)) {
                metaDataObject.setInt(SEARCH_ORACLE_SYNC_TYPE, searchSettings.getCtxIndexSyncType().getValue());
            }
            if (searchSettings.isChanged(SearchSettings.CTX_INDEX_SYNC_INTERVAL)) {
                metaDataObject.setInt(SEARCH_ORACLE_SYNC_INTERVAL, searchSettings.getCtxIndexSyncInterval().getValue());
            }
            if (searchSettings.isChanged(SearchSettings.CTX_INDEX_SYNC_INTERVAL_CUSTOM_VALUE)) {
                metaDataObject.setString(SEARCH_ORACLE_SYNC_INTERVAL_CUSTOM_VALUE, searchSettings.getCtxIndexSyncIntervalCustomValue());
            }
            if (searchSettings.isChanged(SearchSettings.CTX_INDEX_OPTIMIZE_MODE)) {
                metaDataObject.setInt(SEARCH_ORACLE_OPTIMIZE_MODE, searchSettings.getCtxIndexOptimizeMode().getValue());
            }
            if (searchSettings.isChanged(SearchSettings.CTX_INDEX_OPTIMIZE_MAX_TIME)) {
                metaDataObject.setInt(SEARCH_ORACLE_OPTIMIZE_MAX_TIME, searchSettings.getCtxIndexOptimizeMaxTime().getValue());
            }

            // The indices are reworked when any of the use, sync type, sync interval or custom
            // value flags is set. For example, if only the sync interval changed and the stored
            // flag is true, enableOracleCtxIndices re-applies the new sync clause; if the stored
            // flag is false, the indices are switched to manual sync instead.
            if (searchSettings.isCtxIndicesSettingsChanged()) {
                if (useOracleText) {
                    enableOracleCtxIndices(searchSettings.getCtxIndexSyncType(), searchSettings.getCtxIndexSyncInterval(), searchSettings.getCtxIndexSyncIntervalCustomValue());
                } else {
                    disableOracleCtxIndices();
                }
            }
            // Runs only when shouldSynchronizeCtxIndices was changed and is now true; a fresh
            // getSearchSettings result holds false, so setting it to true is enough to trigger
            // this.
            if (searchSettings.isCtxIndicesSynchronizeSettingsChanged()) {
                runOracleCtxIndicesSynchronization();
            }
            // Runs when any of the optimize flag, mode or max time changed and
            // shouldOptimizeCtxIndices is true. Changing only the mode while the flag stays false
            // persists the mode but does not optimize.
            if (searchSettings.isCtxIndicesOptimizeSettingsChanged()) {
                runOracleCtxIndicesOptimization(searchSettings.getCtxIndexOptimizeMode(), searchSettings.getCtxIndexOptimizeMaxTime());
            }
        }
    }

    /**
     * Diagnostics run on the first call or when forced, inside checkLock. The outer finally
     * records the result and clears shouldCheckOracleText on every exit path, including the early
     * returns and exceptions from the dialect checks.
     */
    private void checkOracleTextSearchAvailable(boolean forceCheck) {
        synchronized (checkLock) {
            if (shouldCheckOracleText || forceCheck) {
                boolean checkPassed = false;
                boolean hasErrors = false;
                try {
                    // An early return leaves checkPassed false, so on a non-Oracle database, or
                    // when Oracle Text is switched off, availability becomes false and no recheck
                    // happens until one is forced.
                    if (!engine.isDatabaseOracle()) return;
                    if (!isOracleTextEnabled()) return;
    
                    try {
                        log.info(INFO_START_ORACLE_TEXT_DIAGNOSTICS);
    
                        // Ensure that all preferences are in place
                        //
                        log.info(INFO_CHECKING_ORACLE_TEXT_PREFERENCES);
                        if (!oracleDialect.checkCtxPreferences(databaseConnection)) {
                            hasErrors = true;
                        }
    
                        // Ensure that all indices are in place
                        //
                        log.info(INFO_CHECKING_ORACLE_TEXT_INDICES);
                        if (!oracleDialect.checkCtxIndices(databaseConnection)) {
                            hasErrors = true;
                        }
                        // Both checks run even when the first fails. checkPassed becomes true only
                        // when both succeed; if a check throws, it stays false and the warning is
                        // logged.
                        checkPassed = !hasErrors;
                    } finally {
                        if (!checkPassed) {
                            log.warn(WARNING_HAVE_DIAGNOSTICS_ERRORS);
                        } else {
                            log.info(INFO_ORACLE_TEXT_DIAGNOSTICS_DONE);
                        }
                    }
                } finally {
                    isOracleTextAvailable = checkPassed;
                    shouldCheckOracleText = false;
                }
            }
        }
    }

    /**
     * Returns false only for CollaboratorDatabaseException, which is logged; any other exception
     * propagates to the caller.
     */
    private boolean createCtxIndex(String rawTableName, String rawFieldName, String syncIntervalClause) {
        log.info(String.format(INFO_CREATING_FIELD_INDEX, rawTableName, rawFieldName));
        String query = oracleDialect.getSqlAddCtxIndex(rawTableName, rawFieldName,syncIntervalClause);

        try {
            DatabaseHelper.executeQueryIgnoreResult(databaseConnection, query, false);
            return true;
        } catch (CollaboratorDatabaseException e) {
            log.error(String.format(ERROR_UNABLE_CREATE_CTX_INDEX, rawTableName, rawFieldName), e);
            return false;
        }
    }

    /**
     * Builds the clause from the stored settings through getSearchSettings, not from any method
     * arguments.
     */
    private String getCurrentSyncClause() {
        SearchSettings searchSettings = getSearchSettings();
        return searchSettings.getCtxIndexSyncType().getSyncClause(searchSettings.getCtxIndexSyncInterval(), searchSettings.getCtxIndexSyncIntervalCustomValue());
    }

    @Override
    public synchronized boolean isOracleTextSearchAvailable() {
        return isOracleTextEnabled() && isOracleTextAvailable;
    }

    @Override
    public void enableOracleCtxIndices(CtxIndexSyncType syncType, CtxIndexSyncInterval syncInterval, String syncIntervalCustomValue) {
        // First creates the index preferences, then creates any missing index, then applies the
        // given sync clause to every index, and finally forces a new diagnostics check, all under
        // actionsLock.
        if (!engine.isDatabaseOracle()) return;

        synchronized (actionsLock) {
            oracleDialect.createCtxIndexPreferences(databaseConnection);

            String syncIntervalClause = syncType.getSyncClause(syncInterval, syncIntervalCustomValue);

            for (Map.Entry<String, String> entry : DatabaseConverter11.COLUMNS_TO_CTX_INDEX_V11) {
                String rawTableName = entry.getKey();
                String rawFieldName = entry.getValue();

                log.info(String.format(INFO_CHECKING_FIELD_INDEX, rawTableName, rawFieldName));

                if (!oracleDialect.isCtxIndexExists(databaseConnection, rawTableName, rawFieldName)) {
                    // Missing indices are created with the stored sync clause and any creation
                    // failure is ignored here; the update that follows applies the passed clause
                    // to every pair.
                    createCtxIndex(rawTableName, rawFieldName, getCurrentSyncClause());
                }
            }
            updateOracleCtxIndicesSyncType(syncIntervalClause);
            checkOracleTextSearchAvailable(true);
        }
    }

    @Override
    public void disableOracleCtxIndices () {
        // Switches every index to manual sync, outside actionsLock, then marks Oracle Text
        // unavailable and suppresses rechecks until enableOracleCtxIndices or
        // runOracleCtxIndicesSynchronization forces one.
        if (!engine.isDatabaseOracle()) return;

        // The manual clause is built with null interval arguments.
        String manualSyncIntervalClause = CtxIndexSyncType.MANUAL.getSyncClause(null, null);
        updateOracleCtxIndicesSyncType(manualSyncIntervalClause);
        synchronized (checkLock) {
            isOracleTextAvailable = false;
            shouldCheckOracleText = false;
        }
    }

    @Override
    public void runOracleCtxIndicesSynchronization()
    {
        // For each pair, a missing index is created first; if creation fails, that pair is skipped
        // and the loop moves on. Otherwise the index is synchronized. A forced diagnostics check
        // follows the loop.
        if (!engine.isDatabaseOracle()) return;

        synchronized (actionsLock) {
            for (Map.Entry<String, String> entry : DatabaseConverter11.COLUMNS_TO_CTX_INDEX_V11) {
                String rawTableName = entry.getKey();
                String rawFieldName = entry.getValue();

                log.info(String.format(INFO_SYNCHRONIZING_FIELD_INDEX, rawTableName, rawFieldName));

                if (!oracleDialect.isCtxIndexExists(databaseConnection, rawTableName, rawFieldName)) {
                    if (!createCtxIndex(rawTableName, rawFieldName, getCurrentSyncClause())) continue;
                }
                String query = oracleDialect.getSqlSynchronizeCtxIndex(rawTableName, rawFieldName);
                DatabaseHelper.executeQueryIgnoreResult(databaseConnection, query, false);
            }
            checkOracleTextSearchAvailable(true);
        }
    }

    /**
     * Handles missing indices the same way as synchronization but runs no diagnostics check
     * afterwards.
     */
    @Override
    public void runOracleCtxIndicesOptimization(CtxIndexOptimizeMode optimizeMode, CtxIndexOptimizeMaxTime optimizeMaxTime) {
        if (!engine.isDatabaseOracle()) return;

        synchronized (actionsLock) {
            for (Map.Entry<String, String> entry : DatabaseConverter11.COLUMNS_TO_CTX_INDEX_V11) {
                String rawTableName = entry.getKey();
                String rawFieldName = entry.getValue();

                log.info(String.format(INFO_OPTIMIZING_FIELD_INDEX, rawTableName, rawFieldName));

                if (!oracleDialect.isCtxIndexExists(databaseConnection, rawTableName, rawFieldName)) {
                    if (!createCtxIndex(rawTableName, rawFieldName, getCurrentSyncClause())) continue;
                }
                // The mode supplies both optimization parameters: its own parameter value and the
                // max-time parameter it derives from optimizeMaxTime.
                String query = oracleDialect.getSqlOptimizeCtxIndex(rawTableName, rawFieldName, optimizeMode.getParamValue(), optimizeMode.getMaxTimeParamValue(optimizeMaxTime));
                DatabaseHelper.executeQueryIgnoreResult(databaseConnection, query, false);
            }
        }
    }
}
