/*
 * Supplies Oracle-specific schema upgrade steps, a helper that builds a global temporary table for
 * archiving, and a rebuild of the phase view from constants. The upgrade steps loop over every
 * data class and field from Engine and run dialect-generated DDL through executeQueryIgnoreResult.
 * Failures surface as CollaboratorDatabaseException, and only the 24-to-25 step catches them,
 * solely to skip tables the dialect reports as absent. Steps 539-to-540 and 608-to-609 both call
 * createCaseInsensitiveIndexes, so they run the same index pass.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collaborator-specific Oracle DBMS dependent functionality 
 */
public class OracleCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures {
    private static final Log LOG = LogFactory.getLog(OracleCollaboratorStoredProcedures.class);

    public OracleCollaboratorStoredProcedures(DatabaseConnection connection) {
        super(connection);
    }

    /**
     * The column list names only version_contentmd5, so the select in sql_original_data must yield
     * exactly one column. The unique index created next is named temporaryTableName plus
     * "_md5_idx", and creating it fails if the source rows contain duplicate md5 values.
     */
    protected void createArchiveTemporaryTable(Connection conn, String temporaryTableName, String sql_original_data) {
        //Create global temporary table first for archiving purposes
        executeQueryIgnoreResult(conn, "CREATE GLOBAL TEMPORARY TABLE " + temporaryTableName +
                " ( version_contentmd5 ) AS " + sql_original_data);
        executeQueryIgnoreResult(conn, "CREATE UNIQUE INDEX " + temporaryTableName +
                "_md5_idx ON " + temporaryTableName +
                " ( version_contentmd5 )");
    }//createArchiveTemporaryTable

    @Override
    public void upgradeDatabaseVersion24ToVersion25() {
        IDatabaseDialect dialect = connection.getDialect();

        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // Only Integer-typed fields present at version 24 are altered, using the dialect's
                // column-modify SQL built from the class name, the field name and the field's
                // validator.
                if (field.getType().equals(Integer.class) &&
                        field.isPresentWhen(24)) {
                    try {
                        executeQueryIgnoreResult(connection.getConnection(),
                                dialect.getSqlModifyColumn
                                        (clazz.getName(), field.getName(),
                                                Integer.class, field.getValidator()));
                    } catch (CollaboratorDatabaseException cde) {
                        // A table the dialect reports as missing is logged at warn level and
                        // skipped, and the loop moves on to the next field. Any other cause is
                        // rethrown and stops the whole step.
                        Throwable t = cde.getCause();
                        if (t instanceof SQLException &&
                                dialect.isErrorTableDoesNotExist((SQLException) t)) {
                            LOG.warn("Table did not exist when upgrading: " +
                                    clazz.getName());
                        } else {
                            throw cde;
                        }
                    }//catch
                }//if int col && upgrade
            }//for int fields
    }//upgradeDatabaseVersion24ToVersion25

    /**
     * Drops old indexes on indexed fields
     */
    @Override
    public void upgradeDatabaseVersion28ToVersion29() {
        IDatabaseDialect dialect = connection.getDialect();

        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
            // The counter is reset for each class and advanced only for qualifying fields. The
            // first two qualifying fields of a class therefore try tableName + "_idx0" and
            // tableName + "_idx1" as their second candidate name.
            int indexCounter = 0;

            for (DataFieldInfo field : Engine.getFields(clazz)) {
                if (field.getValidator() != null &&
                        field.getValidator().shouldIndex &&
                        field.isPresentWhen(28)) {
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
                    indexName = tableName + "_idx" + indexCounter++;
                    dialect.dropIndexIfExists
                            (connection, tableName, indexName);

                    // No failure; index may or may not exist
                    indexName = tableBase + field.getName() + "_idx";
                    dialect.dropIndexIfExists
                            (connection, tableName, indexName);
                }//if index on upgrade
            }//for field
        }//for class
    }//upgradeDatabaseVersion28ToVersion29

    /**
     * Modifies the column definitions of string fields
     */
    @Override
    public void upgradeDatabaseVersion33ToVersion34() {
        IDatabaseDialect dialect = connection.getDialect();

        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // No exception is caught here, so the first failing ALTER aborts the step and
                // leaves the earlier columns already modified.
                if (field.getType().equals(String.class) &&
                        field.isPresentWhen(33)) {
                    executeQueryIgnoreResult(connection.getConnection(),
                            dialect.getSqlModifyColumn
                                    (clazz.getName(), field.getName(),
                                            String.class, field.getValidator()));
                }//if string col && upgrade
            }//for string fields
    }//upgradeDatabaseVersion33ToVersion34

    /**
     * Create case-insensitive indexes over string fields
     */
    @Override
    public void upgradeDatabaseVersion539ToVersion540() {
        // Shares its body with the 608-to-609 step through createCaseInsensitiveIndexes.
        createCaseInsensitiveIndexes();
    }

    @Override
    public void upgradeDatabaseVersion608ToVersion609() {
        createCaseInsensitiveIndexes();
    }

    /**
     * Creates case insensitive indexes over indexed string and character fields
     */
    private void createCaseInsensitiveIndexes() {
        IDatabaseDialect dialect = connection.getDialect();

        // A field qualifies when its validator requests an index, it is present at version 539,
        // and its type is String or Character. The 608-to-609 step uses the same 539 check.
        for (Class clazz : Engine.getAllDataClasses())
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                if (field.getValidator() != null &&
                        field.getValidator().shouldIndex &&
                        field.isPresentWhen(539) &&
                        (field.getType().equals(String.class) ||
                                field.getType().equals(Character.class))) {
                    String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                    // The add-index SQL is built from tableBase, not the full table name, and goes
                    // to quietExecuteAddIndex with a label naming the field.
                    String sqlAddIndex = dialect.getSqlAddStringIndex(tableBase, field.getName(), field.getValidator());

                    // No failure; index may or may not exist
                    quietExecuteAddIndex(dialect, sqlAddIndex, "CI index on " + field.getName());

                }//if index on upgrade
            }//for field
    }//createCaseInsensitiveIndexes

    @Override
    protected void refreshPhaseView() {
        IDatabaseDialect dialect = connection.getDialect();
        // 300 is only an initial capacity; the builder grows as the six SELECTs are appended.
        StringBuilder query = new StringBuilder(300);

		// dbCode runs from 1 through 6, giving one SELECT each. UNION is added before every SELECT
		// after the first, since the builder is empty only on the first pass. Code 4 is titled
		// "Unused" without calling Phase.fromDbCode, and the other five codes take their title
		// from Phase.fromDbCode(dbCode).getName().
		for (int dbCode = 1; dbCode < 7; dbCode++) {
            if (query.length() != 0)
                query.append(" UNION\n");
            
            String title;
            if (dbCode == 4)
                title = "Unused";
            else
                title = Phase.fromDbCode(dbCode).getName();
            
            // Each row selects its constant id, three empty help strings and the title from DUAL.
            // Because every row has a distinct phase_id, UNION removes no duplicates.
            query.append("SELECT ")
                .append(dialect.getIntegerConstant(dbCode))
                .append(" phase_id, ")
                .append(dialect.getStringConstant("")).append(" phase_help1, ")
                .append(dialect.getStringConstant("")).append(" phase_help2, ")
                .append(dialect.getStringConstant("")).append(" phase_help3, ")
                .append(dialect.getStringConstant(title)).append(" phase_title")
                .append(" FROM DUAL");            
	    }
        // The inherited recreateView receives the view name "phase" and the six-row UNION query.
        recreateView("phase", query.toString());
    }//refreshPhaseView

}//OracleCollaboratorStoredProcedures
