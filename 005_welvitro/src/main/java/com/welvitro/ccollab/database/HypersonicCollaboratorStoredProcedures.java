/*
 * HyperSQL-specific overrides of the shared stored procedures. View refresh and the 28→29 upgrade
 * do nothing here. The 30→31 upgrade first drops the index of each indexed field and then runs the
 * shared upgrade. The archive temporary table is created with HyperSQL syntax.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;

public class HypersonicCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
	public HypersonicCollaboratorStoredProcedures(DatabaseConnection connection)
	{
		super(connection);
	}

	@Override
	public void refreshViews()
	{
		// no-op
	}

	@Override
	public void upgradeDatabaseVersion28ToVersion29()
	{
		// no-op
	}

	@Override
	public void upgradeDatabaseVersion30ToVersion31()
	{
        DatabaseConnection.getLog().info("Removing old indexes.");
        IDatabaseDialect dialect = connection.getDialect();
        // Walks every data class and each of its fields, acting only on fields whose validator
        // requests indexing and that exist at schema version 30.
        for (Class<? extends DataObjectBase<?,?>> clazz : Engine.getAllDataClasses())
        {
            for (DataFieldInfo field : Engine.getFields(clazz))
            {
                if (field.getValidator() != null && field.getValidator().shouldIndex)
                {
                    if (field.isPresentWhen(30))
                    {
                        String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
                        String tableName = dialect.getNormalizedTableName( clazz.getName() );
                        // The index name is built from the table base used for field names, not
                        // from the table name that the drop is issued against.
                        String indexName = dialect.getNormalizedIndexName(tableBase, field.getName());
                        DatabaseConnection.getLog().info("Removing index: " + indexName);
                        dialect.dropIndexIfExists(connection, tableName, indexName);
                    }
                }
            }
        }
        DatabaseConnection.getLog().info("Creating indexes.");
		// The shared upgrade runs only after every old index has been dropped.
		super.upgradeDatabaseVersion30ToVersion31();
	}

	protected void createArchiveTemporaryTable(Connection connection, String tempTableName, String sqlOriginalData)
	{
		// sqlOriginalData is appended after the column definition, so the caller's SQL supplies
		// the rows; the UNIQUE constraint allows at most one row per version_contentmd5 value.
		executeQueryIgnoreResult(connection, "CREATE TEMPORARY TABLE " + tempTableName +
				" ( version_contentmd5 VARCHAR(32), UNIQUE(version_contentmd5) ) " + sqlOriginalData);
	}
}
