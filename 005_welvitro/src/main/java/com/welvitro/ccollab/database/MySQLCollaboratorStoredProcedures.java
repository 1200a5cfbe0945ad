/*
 * MySQL-specific overrides of two schema upgrades. The 27→28 upgrade converts each data class's
 * table to the utf8 character set and tolerates tables that do not exist. The 28→29 upgrade drops
 * indexes that field indexing may have created, under three possible naming schemes. Both walk
 * every data class that Engine reports and take table and index names from the connection's
 * dialect.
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

public class MySQLCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
	private static final Log log = LogFactory.getLog(MySQLCollaboratorStoredProcedures.class);

	public MySQLCollaboratorStoredProcedures(DatabaseConnection connection)
	{
		super(connection);
	}

    /**
     * Converts all database tables to the utf8 charset.
     */
    @Override
    public void upgradeDatabaseVersion27ToVersion28()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for( Class<? extends DataObjectBase<?,?>> clazz : Engine.getAllDataClasses() )
        {
            // The table name comes from the dialect's normalization of the class name, the same
            // name used by the drops below.
            String sql = "ALTER TABLE " + dialect.getNormalizedTableName( clazz.getName() ) + " CONVERT TO CHARACTER SET utf8";
            try
            {
                executeQueryIgnoreResult(connection.getConnection(), sql);
            }
            catch( CollaboratorDatabaseException cde )
            {
                // The table didn't exist!  Complain in the log -- but don't hard stop 
                Throwable t = cde.getCause();
                // Only a missing-table error is swallowed and logged at debug level, and the loop
                // moves on to the next class.
                if( t instanceof SQLException && dialect.isErrorTableDoesNotExist( (SQLException)t ) )
                {
                    log.debug( "Table did not exist when upgrading: " + clazz.getName() );
                }
                else
                {
                    // Any other failure, including one whose cause is not an SQLException, stops
                    // the upgrade at this table; tables already converted stay converted.
                    throw cde;
                }
            }
        }
    }
    
    public void upgradeDatabaseVersion28ToVersion29()
    {
        IDatabaseDialect dialect = connection.getDialect();
        for( Class<? extends DataObjectBase<?,?>> clazz : Engine.getAllDataClasses() )
        {
            for( DataFieldInfo field : Engine.getFields( clazz ) )
            {
                if( field.getValidator() != null )
                {
                    if( field.getValidator().shouldIndex )
                    {
                        // Fields not present at version 28 cannot carry an index yet, so they are
                        // skipped.
                        if( field.isPresentWhen( 28 ) )
                        {
                            String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
                            String tableName = dialect.getNormalizedTableName( clazz.getName() );
                            String indexName = dialect.getNormalizedIndexName( tableBase, field.getName() );
                            // Each of the three drops targets a different possible name: the
                            // normalized index name, the normalized field name, and the
                            // concatenation below.
                            dialect.dropIndexIfExists( connection, tableName, indexName );
                            indexName = dialect.getNormalizedFieldName( tableBase, field );
                            dialect.dropIndexIfExists( connection, tableName, indexName );                       
                            // Plain concatenation without normalization: a base "t" and field
                            // "name" give "tname_idx".
                            indexName = tableBase + field.getName() + "_idx";  // Old way
                            dialect.dropIndexIfExists( connection, tableName, indexName );                       
                        }
                    }
                }
            }
        }
    }
}
