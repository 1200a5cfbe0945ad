/*
 * Runs the SQL Server-specific schema upgrade steps on top of the shared stored-procedure base
 * class. Each step walks every data class from Engine and its fields, chosen by index flag or type
 * and by presence at a given schema version. Before a String column is altered, the system catalog
 * is read to find the constraints attached to that column. Those constraints are dropped first,
 * and then the dialect's modify-column SQL is run. ANSI_WARNINGS is switched off for the whole
 * column pass and is switched back on in a finally block.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.database.helpers.DatabaseHelper;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLServerCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
	private static final Log log = LogFactory.getLog( SQLServerCollaboratorStoredProcedures.class );

	public SQLServerCollaboratorStoredProcedures( DatabaseConnection connection )
	{
		super( connection );
	}

	@Override
	public void upgradeDatabaseVersion28ToVersion29()
	{
		IDatabaseDialect dialect = connection.getDialect();
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				if( field.getValidator() != null && field.getValidator().shouldIndex() &&
						field.isPresentWhen( 28 ) )
				{
					String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
					String tableName = dialect.getNormalizedTableName( clazz.getName() );
					String indexName = dialect.getNormalizedIndexName( tableBase, field.getName() );
					dialect.dropIndexIfExists( connection, tableName, indexName );
					// This names the second candidate index: "index_" plus the dialect's
					// normalized field name. It sits between the normalized index name and the
					// "_idx" suffix form.
					indexName = "index_" + dialect.getNormalizedFieldName( tableBase, field );
					dialect.dropIndexIfExists( connection, tableName, indexName );
					indexName = tableBase + field.getName() + "_idx";
					dialect.dropIndexIfExists( connection, tableName, indexName );
				}
			}
		}
	}

	/**
	 * Drops the constraints on each string column before modifying it.
	 */
	@Override
	public void upgradeDatabaseVersion29ToVersion30()
	{
		IDatabaseDialect dialect = connection.getDialect();
		// With ANSI_WARNINGS off, SQL Server does not raise its string-truncation error when data
		// no longer fits a column.
		DatabaseHelper.executeQueryIgnoreResult( connection, "SET ANSI_WARNINGS OFF" );

		try
		{
			for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
			{
				for( DataFieldInfo field : Engine.getFields( clazz ) )
				{
					if( field.getType().equals( String.class ) && field.isPresentWhen( 29 ) )
					{
						String tableName = dialect.getNormalizedTableName( clazz.getName() );
						String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
						String fieldName = dialect.getNormalizedFieldName( tableBase, field );
						// Constraints are dropped before the column change. A failure in the
						// catalog lookup is not covered by the missing-table handling below.
						dropConstraints( tableName, fieldName );

						String modifySql = dialect.getSqlModifyColumn( clazz.getName(), field.getName(), String.class,
								field.getValidator() );
						try
						{
							DatabaseHelper.executeQueryIgnoreResult( connection, modifySql );
						}
						catch( CollaboratorDatabaseException cde )
						{
							Throwable t = cde.getCause();
							// Only a missing table is skipped, logged at debug level. Any other
							// error ends the loop, but the finally block still restores
							// ANSI_WARNINGS.
							if( t instanceof SQLException && dialect.isErrorTableDoesNotExist( ( SQLException )t ) )
							{
								log.debug( "Table did not exist when upgrading: " + clazz.getName() );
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
		finally
		{
			DatabaseHelper.executeQueryIgnoreResult( connection, "SET ANSI_WARNINGS ON" );
		}
	}

	private void dropConstraints( String tableName, String columnName )
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder buffer = new StringBuilder( 100 );
		// This joins tables, columns and constraints by object id and column order. It returns the
		// name of each constraint whose column matches the given table and column names.
		buffer.append( "SELECT cons.name FROM " );
		buffer.append( "sysobjects tab, syscolumns col, sysobjects cons, sysconstraints c " );
		buffer.append( "WHERE tab.id = col.id " );
		buffer.append( "AND tab.name=" ).append( dialect.getStringConstant( tableName ) ).append( " " );
		buffer.append( "AND col.name=" ).append( dialect.getStringConstant( columnName ) ).append( " " );
		buffer.append( "AND cons.parent_obj = col.id " );
		buffer.append( "AND c.constid=cons.id " );
		buffer.append( "AND c.colid=col.colorder " );
		ResultSetQueryResultIterator result =
		    DatabaseHelper.executeQuery( connection, 100, buffer.toString() );
		try
		{
			Object[] row;
			while( ( row = result.read() ) != null )
			{
				try
				{
					// Failures are ignored for each constraint separately, so the remaining
					// constraints are still tried.
					String query = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + row[ 0 ].toString();
					DatabaseHelper.executeQueryIgnoreResult( connection, query );
				}
				catch( Exception e )
				{
				}
			}
		}
		finally
		{
			// The result stream is closed even if reading a row throws.
			result.close();
		}
	}
}
