/*
 * Oracle versions of the schema upgrade steps and the view and archive helpers inherited from
 * AbstractCollaboratorStoredProcedures. Each upgrade walks every data class from Engine and each
 * of its fields. It picks fields by Java type, index flag and whether they existed at a given
 * schema version, asks the connection's dialect for the SQL, and runs it on the JDBC connection
 * behind the shared DatabaseConnection field. One index creation step is shared by two version
 * upgrades, and the phase view is rebuilt from constant rows.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{

    private static final Log LOG = LogFactory.getLog(OracleCollaboratorStoredProcedures.class);

    public OracleCollaboratorStoredProcedures(DatabaseConnection connection)
    {
        super(connection);
    }

    /**
     * The table must exist before its index, so the two statements run in this order; the unique
     * index needs each version_contentmd5 value from sqlOriginalData to appear only once.
     */
    protected void createArchiveTemporaryTable(java.sql.Connection connection, String tempTableName, String sqlOriginalData)
    {
       // With a column list in CREATE ... AS, Oracle names the selected column version_contentmd5,
       // so sqlOriginalData must select exactly one column.
       executeQueryIgnoreResult(connection, "CREATE GLOBAL TEMPORARY TABLE " + tempTableName + " ( version_contentmd5 ) AS " + sqlOriginalData);
       executeQueryIgnoreResult(connection, "CREATE UNIQUE INDEX " + tempTableName + "_md5_idx ON " + tempTableName + " ( version_contentmd5 )");
    }

    @Override
    public void upgradeDatabaseVersion24ToVersion25()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
        {
            for (DataFieldInfo field : Engine.getFields(clazz))
            {
                // Only Integer fields that existed at schema version 24 get their column redefined
                // from the field's validator.
                if (field.getType().equals(Integer.class) && field.isPresentWhen(24))
                {
                    try
                    {
                        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlModifyColumn(clazz.getName(),
                                field.getName(),
                                Integer.class,
                                field.getValidator()));
                    }
                    catch (CollaboratorDatabaseException cde)
                    {
                        Throwable t = cde.getCause();

                        // A missing table is logged and skipped so the loop goes on to later
                        // classes; any other failure is rethrown and ends the upgrade.
                        if (t instanceof SQLException && dialect.isErrorTableDoesNotExist((SQLException) t))
                        {
                            LOG.warn("Table did not exist when upgrading: " + clazz.getName());
                        }
                        else
                        {
                            throw cde;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs for every field that has a validator with shouldIndex set and existed at version 28,
     * passing three name forms to dropIndexIfExists.
     */
    public void upgradeDatabaseVersion28ToVersion29()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
        {
            // Counts indexed fields within one class only, so the second such field in a class
            // tries the name <table>_idx1.
            int indexCounter = 0;
            for (DataFieldInfo field : Engine.getFields(clazz))
            {
                if (field.getValidator() != null && field.getValidator().shouldIndex && field.isPresentWhen(28))
                {
                    String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                    String tableName = dialect.getNormalizedTableName(clazz.getName());

                    String indexName = dialect.getNormalizedIndexName(tableBase, field.getName());
                    dialect.dropIndexIfExists(connection, tableName, indexName);

                    indexName = tableName + "_idx" + indexCounter++;
                    dialect.dropIndexIfExists(connection, tableName, indexName);

                    indexName = tableBase + field.getName() + "_idx";
                    dialect.dropIndexIfExists(connection, tableName, indexName);
                }
            }
        }
    }

    @Override
    public void upgradeDatabaseVersion33ToVersion34()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
        {
            for (DataFieldInfo field : Engine.getFields(clazz))
            {
                // String fields present at version 33 are redefined; unlike the version 24 step,
                // no error is caught, so any failure ends this upgrade.
                if (field.getType().equals(String.class) && field.isPresentWhen(33))
                {
                    executeQueryIgnoreResult(connection.getConnection(),
                        dialect.getSqlModifyColumn(clazz.getName(), field.getName(),
                            String.class, field.getValidator()));
                }
            }
        }
    }

    /**
     * This upgrade and the 608 upgrade run the same step.
     */
    @Override
    public void upgradeDatabaseVersion539ToVersion540() {
        createCaseInsensitiveIndexes();
    }

    @Override
    public void upgradeDatabaseVersion608ToVersion609() {
        createCaseInsensitiveIndexes();
    }

    /**
     * Asks the dialect for a string index on every indexed String or Character field present at
     * version 539, even when called from the 608 upgrade, and runs each statement through
     * quietExecuteAddIndex with a label naming the field.
     */
    private void createCaseInsensitiveIndexes() {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class clazz : Engine.getAllDataClasses()) {
            for (DataFieldInfo field : Engine.getFields(clazz)) {
                if (field.getValidator() != null && field.getValidator().shouldIndex && field.isPresentWhen(539)) {
                    if (field.getType().equals(String.class) || field.getType().equals(Character.class)) {
                        String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());

                        String sqlAddIndex = dialect.getSqlAddStringIndex(tableBase, field.getName(), field.getValidator());
                        quietExecuteAddIndex(dialect, sqlAddIndex, "CI index on " + field.getName());
                    }
                }
            }
        }
    }

    /**
     * Builds six one-row SELECTs from DUAL joined by UNION, one per phase code 1 to 6, and
     * recreates the phase view from them; code 4 is titled Unused instead of being looked up
     * through Phase.fromDbCode, and the three help columns hold empty string constants.
     */
    @Override
    protected void refreshPhaseView() {
        final IDatabaseDialect dialect = connection.getDialect();
        StringBuilder query = new StringBuilder(300);
        for (int dbCode = 1; dbCode < 7; dbCode++) {
            // The separator goes before every SELECT except the first.
            if (query.length() != 0)
                query.append(" UNION\n");

            String title;
            if (dbCode == 4)
                title = "Unused";
            else
                title = Phase.fromDbCode(dbCode).getName();
            query.append("SELECT ").append(dialect.getIntegerConstant(dbCode)).append(" phase_id, ");
            query.append(dialect.getStringConstant("")).append(" phase_help1, ");
            query.append(dialect.getStringConstant("")).append(" phase_help2, ");
            query.append(dialect.getStringConstant("")).append(" phase_help3, ");
            query.append(dialect.getStringConstant(title)).append(" phase_title");
            query.append(" FROM DUAL");
        }
        recreateView("phase", query.toString());
    }
}
