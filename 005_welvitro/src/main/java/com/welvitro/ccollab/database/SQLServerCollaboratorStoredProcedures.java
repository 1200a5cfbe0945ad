/*
 * SQL Server versions of the schema upgrade steps and the archive helper from
 * AbstractCollaboratorStoredProcedures. The index cleanup step tries three index name forms per
 * indexed field. The string column step turns off ANSI warnings, drops every constraint found on
 * each column through the system catalog tables, then redefines the column, and turns the warnings
 * back on even if the step fails. All statements run on the JDBC connection behind the shared
 * DatabaseConnection field, with SQL text built by its dialect.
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

public class SQLServerCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
    private final static Log log = LogFactory.getLog(SQLServerCollaboratorStoredProcedures.class);

    public SQLServerCollaboratorStoredProcedures(DatabaseConnection connection)
    {
        super(connection);
    }

    /**
     * Runs for every field that has a validator with shouldIndex set and existed at version 28;
     * each candidate name goes to dropIndexIfExists.
     */
    public void upgradeDatabaseVersion28ToVersion29()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
        {
            for (DataFieldInfo field : Engine.getFields(clazz))
            {
                if (field.getValidator() != null && field.getValidator().shouldIndex && field.isPresentWhen(28))
                {
                    String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                    String tableName = dialect.getNormalizedTableName(clazz.getName());

                    //First we try to drop any index with the normalized index name
                    String indexName = dialect.getNormalizedIndexName(tableBase, field.getName());
                    dialect.dropIndexIfExists(connection, tableName, indexName);

                    //Second, we try to drop any index named index_ plus the normalized field name
                    indexName = "index_" + dialect.getNormalizedFieldName(tableBase, field);
                    dialect.dropIndexIfExists(connection, tableName, indexName);

                    //Finally, try the table base plus field name with an _idx suffix
                    indexName = tableBase + field.getName() + "_idx";
                    dialect.dropIndexIfExists(connection, tableName, indexName);
                }
            }
        }
    }

    @Override
    public void upgradeDatabaseVersion29ToVersion30()
    {
        IDatabaseDialect dialect = connection.getDialect();

        //ANSI warnings stay off while the columns are modified.
        executeQueryIgnoreResult(connection.getConnection(), "SET ANSI_WARNINGS OFF");

        // The finally block turns ANSI warnings back on whether the loop finishes or throws.
        try
        {
            for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
            {
                for (DataFieldInfo field : Engine.getFields(clazz))
                {
                    // Only String fields present at version 29 are changed; dropConstraints gets
                    // the normalized table and column names because it matches them against
                    // sysobjects and syscolumns.
                    if (field.getType().equals(String.class) && field.isPresentWhen(29))
                    {
                        String tableName = dialect.getNormalizedTableName(clazz.getName());
                        String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
                        String fieldName = dialect.getNormalizedFieldName(tableBase, field);

                        // Drop the constraints on the column before modifying it.
                        dropConstraints(tableName, fieldName);

                        String modifySql = dialect.getSqlModifyColumn(clazz.getName(), field.getName(), String.class,
                                field.getValidator());

                        try
                        {
                            executeQueryIgnoreResult(connection.getConnection(), modifySql);
                        }
                        catch (CollaboratorDatabaseException cde)
                        {
                            Throwable t = cde.getCause();

                            // A missing table is logged at debug level and the loop moves on to
                            // the next field.
                            if (t instanceof SQLException && dialect.isErrorTableDoesNotExist((SQLException) t))
                            {
                                log.debug("Table did not exist when upgrading: " + clazz.getName());
                            }
                            else
                            {
                                // Some other exception occurred, so we need to report it.
                                throw cde;
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            executeQueryIgnoreResult(connection.getConnection(), "SET ANSI_WARNINGS ON");
        }
    }

    /**
     * Looks up the names of all constraints tied to the column through sysobjects, syscolumns and
     * sysconstraints, then issues one ALTER TABLE ... DROP CONSTRAINT per name. A failed drop does
     * not stop the rest, and the result iterator is closed in the finally block even if reading
     * fails.
     */
    private void dropConstraints(String tableName, String columnName)
    {
        IDatabaseDialect dialect = connection.getDialect();

        StringBuilder buffer = new StringBuilder(100);
        buffer.append("SELECT cons.name FROM ");
        buffer.append("sysobjects tab, syscolumns col, sysobjects cons, sysconstraints c ");
        buffer.append("WHERE tab.id = col.id ");
        // Both names go in as string constants from the dialect, so their quoting follows the
        // dialect.
        buffer.append("AND tab.name=").append(dialect.getStringConstant(tableName)).append(" ");
        buffer.append("AND col.name=").append(dialect.getStringConstant(columnName)).append(" ");
        buffer.append("AND cons.parent_obj = col.id ");
        buffer.append("AND c.constid=cons.id ");
        // The constraint column is matched by column id: sysconstraints.colid against
        // syscolumns.colid.
        buffer.append("AND c.colid=col.colid ");

        ResultSetQueryResultIterator result = executeQuery(connection.getConnection(), 100, buffer.toString());

        try
        {
            Object[] row;
            while ((row = result.read()) != null)
            {
                try
                {
                    //Format: alter table <table> drop constraint <constraint>;
                    String query = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + row[0].toString();
                    executeQueryIgnoreResult(connection.getConnection(), query);
                }
                catch (Exception e)
                {
                }
            }
        }
        finally
        {
            // Closing here also closes the query's statement, even when a read throws.
            result.close();
        }
    }

    /**
     * The VARCHAR(32) column fits a hex MD5 digest, and UNIQUE rejects duplicate hashes.
     * The rows of sqlOriginalData are then inserted into the new table.
     */
    protected void createArchiveTemporaryTable(java.sql.Connection connection, String tempTableName, String sqlOriginalData)
    {
        // The table is declared with an explicit column type and filled by a separate INSERT, so
        // sqlOriginalData must be a query giving one column that fits VARCHAR(32).
        executeQueryIgnoreResult(connection, "CREATE TABLE " + tempTableName + " ( version_contentmd5 VARCHAR(32), UNIQUE(version_contentmd5) )");
        executeQueryIgnoreResult(connection, "INSERT INTO " + tempTableName + " (version_contentmd5) " + sqlOriginalData);
    }
}
