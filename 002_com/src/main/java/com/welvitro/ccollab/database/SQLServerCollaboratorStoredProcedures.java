/*
 * Upgrades a SQL Server schema from version 28 to 29 and from 29 to 30 by walking every data class
 * and field that the Engine reports. The first step drops the indexes of indexed fields, trying
 * three possible index names. The second step removes the constraints on each string column, then
 * redefines the column from the field's validator, with ANSI warnings off for the whole run. Both
 * steps use the dialect of the inherited connection to normalize table, field and index names. A
 * helper also fills a temporary table of content hashes for archiving.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLServerCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures {
    /**
     * Used only to record a table that was skipped because it did not exist.
     */
    private static final Log log = LogFactory.getLog(SQLServerCollaboratorStoredProcedures.class);

    public SQLServerCollaboratorStoredProcedures(DatabaseConnection connection) {
        super(connection);
    }

    @Override
    public void upgradeDatabaseVersion28ToVersion29() {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // Only fields that exist at schema version 28 and whose validator asks for
                // indexing are handled.
                if (field.getValidator() != null && field.getValidator().shouldIndex && field.isPresentWhen(28)) {
                    String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                    String tableName = dialect.getNormalizedTableName(clazz.getName());
                    String indexName = dialect.getNormalizedIndexName(tableBase, field.getName());

                    // these do not fail if not available
                    dialect.dropIndexIfExists(connection, tableName, indexName);
                    // The same index may exist under other naming schemes, so each alternative
                    // name is dropped too.
                    indexName = "index_" + dialect.getNormalizedFieldName(tableBase, field);
                    dialect.dropIndexIfExists(connection, tableName, indexName);
                    indexName = tableBase + field.getName() + "_idx";
                    dialect.dropIndexIfExists(connection, tableName, indexName);
                }
            }
        }
    }

    @Override
    public void upgradeDatabaseVersion29ToVersion30() {
        IDatabaseDialect dialect = connection.getDialect();
        // Running with ANSI warnings off keeps SQL Server from raising errors on truncation while
        // columns are redefined; the finally block turns them back on even if a statement throws.
        executeQueryIgnoreResult(connection.getConnection(), "SET ANSI_WARNINGS OFF");
        try {
            for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
                for (DataFieldInfo field : Engine.getFields(clazz)) {
                    // Only String fields present at version 29 are redefined.
                    if (field.getType().equals(String.class) && field.isPresentWhen(29)) {
                        String tableName = dialect.getNormalizedTableName(clazz.getName());
                        String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                        String fieldName = dialect.getNormalizedFieldName(tableBase, field);

                        // we need to drop the existing constraints
                        dropConstraints(tableName, fieldName);

                        String modifySql = dialect.getSqlModifyColumn(clazz.getName(), field.getName(), String.class, field.getValidator());
                        try {
                            executeQueryIgnoreResult(connection.getConnection(), modifySql);
                        } catch (CollaboratorDatabaseException cde) {
                            Throwable t = cde.getCause();
                            // A missing table is logged and skipped; any other failure is rethrown
                            // after the finally block restores the warnings setting.
                            if (t instanceof SQLException && dialect.isErrorTableDoesNotExist((SQLException) t)) {
                                log.debug("Table did not exist when upgrading: " + clazz.getName());
                            } else {
                                throw cde;
                            }
                        }
                    }
                }
            }
        } finally {
            // reset it for future queries
            executeQueryIgnoreResult(connection.getConnection(), "SET ANSI_WARNINGS ON");
        }
    }

    /**
     * Finds every constraint bound to the given column through the system catalog tables
     * sysobjects, syscolumns and sysconstraints, then drops each one by name. A drop that fails is
     * ignored, so the remaining constraints are still tried.
     */
    private void dropConstraints(String tableName, String columnName) {
        IDatabaseDialect dialect = connection.getDialect();
        StringBuilder buffer = new StringBuilder(100);
        buffer.append("SELECT cons.name FROM ");
        buffer.append("sysobjects tab, syscolumns col, sysobjects cons, sysconstraints c ");
        buffer.append("WHERE tab.id = col.id ");
        // The names are passed as string constants through the dialect for the lookup, but the
        // ALTER statement below uses the table name as given.
        buffer.append("AND tab.name=").append(dialect.getStringConstant(tableName)).append(" ");
        buffer.append("AND col.name=").append(dialect.getStringConstant(columnName)).append(" ");
        buffer.append("AND cons.parent_obj = col.id ");
        buffer.append("AND c.constid=cons.id ");
        buffer.append("AND c.colid=col.colorder ");

        ResultSetQueryResultIterator result = executeQuery(connection.getConnection(), 100, buffer.toString());
        try {
            Object[] row;

            while ((row = result.read()) != null) {
                try {
                    String query = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + row[0].toString();
                    executeQueryIgnoreResult(connection.getConnection(), query);
                } catch (Exception ignore) {

                }
            }
        } finally {
            // Closed in finally so the result iterator is released even if reading a row throws.
            result.close();
        }
    }

    protected void createArchiveTemporaryTable(Connection connection, String tempTableName, String sqlOriginalData) {
        // The UNIQUE constraint means the supplied SELECT must return distinct hash values, or the
        // INSERT that follows is rejected.
        executeQueryIgnoreResult(connection, "CREATE TABLE " + tempTableName + " ( version_contentmd5 VARCHAR(32), UNIQUE(version_contentmd5) )");
        executeQueryIgnoreResult(connection, "INSERT INTO " + tempTableName + " (version_contentmd5) " + sqlOriginalData);
    }
}
