package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
    protected DatabaseConnection connection;
    protected Engine engine;

    /**
     * Joins each value row to its description by field id and filters on category and title, using
     * the dialect's string comparison and quoting.
     */
    protected Object executeMetaDataQueryScalar(Connection databaseConnection, String category, String title, String rawMdvTable, Object defaultValue) {
        IDatabaseDialect dialect = connection.getDialect();
        String mddTable = dialect.getNormalizedTableName("metadatadescription");
        String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
        String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
        String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
        String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");
        String mdvTable = dialect.getNormalizedTableName(rawMdvTable);
        String mdvTableForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
        String mdvFieldFieldId = dialect.getNormalizedFieldName(mdvTableForFields, "fieldid");
        String mdvFieldValue = dialect.getNormalizedFieldName(mdvTableForFields, "value");
        return executeQueryScalar(databaseConnection, "SELECT mdv." + mdvFieldValue + " FROM " + mdvTable + " mdv, " + mddTable + " mdd" +
                " WHERE " +
                "mdd." + mddFieldId + '=' + "mdv." + mdvFieldFieldId + " AND " +
                dialect.getStringComparisonExpression("mdd." + mddFieldCategory, "=", dialect.getStringConstant(category)) + " AND " +
                dialect.getStringComparisonExpression("mdd." + mddFieldTitle, "=", dialect.getStringConstant(title)),
                defaultValue);
    }

    protected void updateMetaDataValueString(Connection databaseConnection, String category, String title, String rawMdvTable, String rawValue) {
        // Only the two string value tables are accepted; this holds only when assertions are
        // enabled.
        assert rawMdvTable.equals("metadatavaluestring") || rawMdvTable.equals("metadatavaluestringbig");
        IDatabaseDialect dialect = connection.getDialect();

        String tableMDD = dialect.getNormalizedTableName("metadatadescription");
        String fieldMDDId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
        String fieldMDDTitle = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";

        String tableMDV = dialect.getNormalizedTableName(rawMdvTable);
        String tableMDVForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
        String fieldMDVId = dialect.getNormalizedFieldName(tableMDVForFields, "id");
        String fieldMDVFieldId = dialect.getNormalizedFieldName(tableMDVForFields, "fieldId");
        String fieldMDVTargetId = dialect.getNormalizedFieldName(tableMDVForFields, "targetId");
        String fieldMDVValue = dialect.getNormalizedFieldName(tableMDVForFields, "value");

        // Only value rows with target id 0 are selected.
        String constantTargetId = dialect.getIntegerConstant(0);
        String constantFieldTitle = dialect.getStringConstant(title);
        String constantFilePattern = dialect.getStringConstant(rawValue);

        String idQuery = MessageFormat.format("SELECT mdv.{0} FROM {1} mdv, {2} mdd WHERE mdd.{3} = mdv.{4} AND mdd.{5} = {6} and mdv.{7} = {8}",
                                              fieldMDVId, tableMDV, tableMDD, fieldMDDId, fieldMDVFieldId, fieldMDDTitle, constantFieldTitle, fieldMDVTargetId, constantTargetId);
        List<Integer> ids = QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 1000000 /* any random number big enough */, idQuery));
        // When no value row exists for this title and target, nothing is updated and no row is
        // inserted.
        if (ids.isEmpty()) {
            return;
        }

        // The ids are joined into a String first, so MessageFormat substitutes them verbatim
        // instead of applying locale number grouping.
        String query = MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} IN ( {4} )",
                                            tableMDV, fieldMDVValue, constantFilePattern, fieldMDVId, StringUtils.join(ids, ','));
        executeQueryIgnoreResult(connection.getConnection(), query);
    }

    protected void executeQueryIgnoreResult(Connection connection, String[] queries) {
        for (String query : queries) {
            executeQueryIgnoreResult(connection, query);
        }
    }

    protected int executeQueryIgnoreResult(Connection connection, String query) {
        return executeQueryIgnoreResult(connection, query, false);
    }

    protected int executeQueryIgnoreResult(Connection connection, String query, boolean quiet) {
        if (log.isDebugEnabled())
            log.debug("Executing: " + query);
        try {
            Statement statement = connection.createStatement();
            try {
                statement.execute(query);
                // The update count must be read before the statement is closed in the finally
                // block.
                return statement.getUpdateCount();
            } finally {
                statement.close();
            }
        }
        catch (SQLException sqle) {
            // Only errors the dialect does not classify as benign are logged and rethrown; with
            // quiet set, logging happens only when debug is enabled.
            if (!this.connection.getDialect().isBenignError(sqle)) {
                if (log.isDebugEnabled() || !quiet)
                    this.connection.logSqlError(sqle, query, null);
                throw new CollaboratorDatabaseException("Exception occurred executing query.", sqle);
            }
            // A benign error is swallowed and reported as -1, the same value JDBC gives for a
            // statement that produced a result set.
            return -1;
        }
    }

    protected String[] getColumnsInTable(Connection connection, String encodedTableName) {
        // The row limit of 1 is enough because only the result metadata is read; column names are
        // returned even for an empty table.
        ResultSetQueryResultIterator iter = executeQuery(connection, 1, "SELECT * FROM " + encodedTableName);
        try {
            return iter.getColumnNames();
        }
        finally {
            iter.close();
        }
    }
    protected boolean containsColumn(Connection connection, String encodedTableName, String columnName) {
        String[] columnNames = getColumnsInTable(connection, encodedTableName);
        columnName = columnName.toLowerCase();
        log.debug("scanning columns ending in: " + columnName);
        for(int c = 0; c < columnNames.length; ++c) {
            log.debug("column: " + columnNames[c]);
            // Matching is a case-insensitive suffix test, so a column named
            // "metadatadescription_title" matches "title", as would any other column ending in
            // that text.
            if(columnNames[c].toLowerCase().endsWith(columnName))
                return true;
        }
        return false;
    }

    protected boolean createNewTable(Class<? extends IEngineObject<?>> dataModelClass, boolean alwaysDropFirst, int databaseVersion) throws CollaboratorDatabaseException {
        try {
            // When alwaysDropFirst is true, the existence check is skipped and creation is always
            // attempted; otherwise an existing table returns false.
            if(!alwaysDropFirst && connection.tableExists(dataModelClass.getName())) return false;
        }
        catch (SQLException sqle) {
            log.fatal("Could not get table names to safely create table for " + dataModelClass.getName(), sqle);
            throw new CollaboratorDatabaseException(sqle);
        }
        try {
            // The data class name is the model class name with "Data" appended.
            engine.getImplData().createDataClass(dataModelClass.getName() + "Data", databaseVersion);
            return true; // created new table
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    protected <T> void addColumnIfNotAlreadyExists(String simpleTableName, String fieldName, Class<T> dataType,
                                                          DataValidator validator, T defaultValue) {
        IDatabaseDialect dialect = connection.getDialect();
        String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
        // The field name is used as given; the suffix match in containsColumn tolerates dialect
        // prefixes and case.
        String sqlFieldNameSqlConfigId = fieldName;

        if(!containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
            // The dialect may return several statements, which are executed in order.
            String[] sql = dialect.getSqlAddColumn(simpleTableName, sqlFieldNameSqlConfigId, dataType, validator, defaultValue);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
    }

    protected void deleteColumnIfExists(String simpleTableName, String fieldName) {
        IDatabaseDialect dialect = connection.getDialect();
        String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
        String sqlFieldNameSqlConfigId = fieldName;

        if(containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
            String sql = dialect.getSqlDeleteColumn(simpleTableName, sqlFieldNameSqlConfigId);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
    }

    protected int updateOrDeleteRowsByIds(String sqlPattern, List<Integer> ids) {
        int maxItemsPerInClause = connection.getDialect().getMaximumItemsForInClause();
        int countUpdatedRows = 0;
        // Ids are sent in chunks no larger than the dialect's IN-clause limit; for example, 2500
        // ids with a limit of 1000 become three statements of 1000, 1000 and 500 ids.
        for (List<Integer> idSubList : SmartBearUtils.splitList(ids, maxItemsPerInClause)) {
            if (idSubList.size() > 0) {
                String idList = StringUtils.join(idSubList.iterator(), ",");
                // Every "{0}" in the pattern is replaced literally, so unlike MessageFormat,
                // apostrophes in the pattern are not treated specially.
                String query = StringUtils.replace(sqlPattern, "{0}", idList);
                countUpdatedRows += executeQueryIgnoreResult(connection.getConnection(), query);
            }
        }
        // The result is the sum of the per-chunk update counts.
        return countUpdatedRows;
    }

    protected Date getLowerBoundDate(Date minDate) {
        if (minDate == null) {
            return Engine.MIN_DATABASE_DATE;
        }
        // A non-null date earlier than the database minimum is raised to that minimum.
        return CompareUtils.getLaterDate(Engine.MIN_DATABASE_DATE, minDate);
    }

    protected Date getUpperBoundDate(Date maxDate) {
        if (maxDate == null)  {
            // two days from now, in UTC
            return UtcDateUtils.UTC(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2));
        }
        // Without a maximum, the bound is two days after now (172,800,000 ms) rather than the
        // database maximum; a given date is capped at that maximum.
        return CompareUtils.getEarlierDate(Engine.MAX_DATABASE_DATE, maxDate);
    }

    protected void quietExecuteAddIndex(IDatabaseDialect dialect, String addIndexSql, String indexDescription) {
        try {
            executeQueryIgnoreResult(connection.getConnection(), addIndexSql, true);
        } catch (CollaboratorDatabaseException cde) {
            Throwable e = cde.getCause();
            // The cause is the SQLException wrapped by executeQueryIgnoreResult.
            final boolean isDuplicateIndex = dialect.isErrorDuplicateIndexName(e);
            if (isDuplicateIndex) {
                log.info("Index already existed: " + indexDescription + ".  Ignoring.");
            } else {
                log.error("Error creating index: " + indexDescription + ".", e);
            }
        }
    }

    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);
}
