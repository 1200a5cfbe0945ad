/*
 * Applies MySQL-specific versions of two schema upgrade steps. Each step walks every data class
 * from Engine.getAllDataClasses() and issues DDL through the inherited connection and
 * executeQueryIgnoreResult. The 27-to-28 step converts each table to utf8 and tolerates tables
 * that are absent. The 28-to-29 step attempts to drop up to three differently named indexes for
 * each indexed field.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySQLCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures {
    private static final Log log = LogFactory.getLog(MySQLCollaboratorStoredProcedures.class);

    public MySQLCollaboratorStoredProcedures(DatabaseConnection connection) {
        super(connection);
    }

    /**
     * Converts every data table to the utf8 character set; tables that do not exist are skipped.
     */
    @Override
    public void upgradeDatabaseVersion27ToVersion28() {
        IDatabaseDialect dialect = connection.getDialect();

        // Runs once per data class. A missing table is logged and skipped, but any other failure
        // propagates and ends the loop, leaving the earlier tables already converted.
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
            String sql_alter = "ALTER TABLE " +
                dialect.getNormalizedTableName(clazz.getName()) +
                " CONVERT TO CHARACTER SET utf8";

            try {
                executeQueryIgnoreResult(connection.getConnection(), sql_alter);
            } catch (CollaboratorDatabaseException cde) {
                // Only an SQLException cause that the dialect classifies as table-does-not-exist
                // is swallowed. Any other cause, including a null cause (which fails instanceof),
                // is rethrown.
                Throwable t = cde.getCause();
                if (t instanceof SQLException &&
                    dialect.isErrorTableDoesNotExist((SQLException) t)) {
                    log.debug("Table did not exist when upgrading: " +
                        clazz.getName());
                } else {
                    throw cde;
                }
            }//catch
        }//for data classes
    }//upgradeDatabaseVersion27ToVersion28

    /**
     * Drops old indexes on indexed fields
     */
    @Override
    public void upgradeDatabaseVersion28ToVersion29() {
        IDatabaseDialect dialect = connection.getDialect();

        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // A field qualifies only if it has a validator that asks for an index and the
                // field is present at version 28. Fields with no validator are skipped before
                // shouldIndex is read.
                if (field.getValidator() != null &&
                    field.getValidator().shouldIndex &&
                    field.isPresentWhen(28)) {
                    // tableBase is the prefix used to build index and field names, while tableName
                    // is what dropIndexIfExists is told to target.
                    String tableBase =
                        dialect.getNormalizedTableNameForFields(clazz.getName());
                    String tableName =
                        dialect.getNormalizedTableName(clazz.getName());

                    // No failure; index may or may not exist
                    String indexName =
                        dialect.getNormalizedIndexName(tableBase, field.getName());
                    dialect.dropIndexIfExists
                            (connection, tableName, indexName);

                    // No failure; index may or may not exist
                    indexName =
                        dialect.getNormalizedFieldName(tableBase, field);
                    dialect.dropIndexIfExists
                            (connection, tableName, indexName);

                    // No failure; index may or may not exist
                    indexName = tableBase + field.getName() + "_idx";
                    dialect.dropIndexIfExists
                            (connection, tableName, indexName);
                }//if index on upgrade
            }//for field
    }//upgradeDatabaseVersion28ToVersion29

}//MySQLCollaboratorStoredProcedures
