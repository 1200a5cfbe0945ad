/*
 * Runs the Oracle-specific schema upgrade steps and rebuilds the phase view, on top of the shared
 * stored-procedure base class. Each upgrade method walks every data class from Engine and each of
 * its fields. It picks fields by type, by index flag and by whether they existed at a given schema
 * version, then runs dialect-generated SQL on the shared connection. Table, field and index names
 * all come from the same dialect, so every step normalizes them the same way. The phase view is
 * rebuilt as a UNION of constant rows selected from DUAL.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.database.helpers.DatabaseHelper;
import com.welvitro.ccollab.database.search.ISearchHelper;
import com.welvitro.ccollab.database.search.OracleSearchHelper;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Oracle implementation of stored procedures
 */
public class OracleCollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
	private static final Log LOG = LogFactory.getLog( OracleCollaboratorStoredProcedures.class );

	public OracleCollaboratorStoredProcedures( DatabaseConnection connection )
	{
		super( connection );
	}

	@Override
	protected ISearchHelper createSearchHelper( Engine engine, IEngineImplementationDataStore dataStore )
	{
		// Each call builds a new Oracle search helper for the given engine and data store.
		return new OracleSearchHelper( engine, dataStore );
	}

	@Override
	public void upgradeDatabaseVersion24ToVersion25()
	{
		IDatabaseDialect dialect = connection.getDialect();
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				// Only Integer fields that already existed at schema version 24 have a column to
				// modify.
				if( field.getType().equals( Integer.class ) && field.isPresentWhen( 24 ) )
				{

					try
					{
						DatabaseHelper.executeQueryIgnoreResult( connection, dialect.getSqlModifyColumn( clazz.getName(),
								field.getName(), Integer.class, field.getValidator() ) );
					}
					catch( CollaboratorDatabaseException cde )
					{
						// A missing table is expected for classes whose table was never created,
						// so it is logged and skipped. Any other failure stops the upgrade.
						Throwable t = cde.getCause();
						if( t instanceof SQLException && dialect.isErrorTableDoesNotExist( ( SQLException )t ) )
						{
							LOG.warn( "Table did not exist when upgrading: " + clazz.getName() );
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

	@Override
	public void upgradeDatabaseVersion28ToVersion29()
	{
		IDatabaseDialect dialect = connection.getDialect();
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			// The counter restarts for each class and advances only for indexed fields present at
			// version 28. For example, the third such field in a class is tried as "<table>_idx2".
			int indexCounter = 0;
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				if( field.getValidator() != null && field.getValidator().shouldIndex() &&
						field.isPresentWhen( 28 ) )
				{
					String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
					String tableName = dialect.getNormalizedTableName( clazz.getName() );
					// Up to three index names are tried for each field, one at a time: the
					// dialect's normalized name, the counter-based name, and table base plus field
					// name plus "_idx". dropIndexIfExists lets any name that is absent pass.
					String indexName = dialect.getNormalizedIndexName( tableBase, field.getName() );
					dialect.dropIndexIfExists( connection, tableName, indexName );
					indexName = tableName + "_idx" + indexCounter++;
					dialect.dropIndexIfExists( connection, tableName, indexName );
					indexName = tableBase + field.getName() + "_idx";
					dialect.dropIndexIfExists( connection, tableName, indexName );
				}
			}
		}
	}

	@Override
	public void upgradeDatabaseVersion33ToVersion34()
	{
		IDatabaseDialect dialect = connection.getDialect();
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				// This step has no missing-table handling, so any failure to modify a String
				// column present at version 33 propagates to the caller.
				if( field.getType().equals( String.class ) && field.isPresentWhen( 33 ) )
				{
					DatabaseHelper.executeQueryIgnoreResult( connection, dialect.getSqlModifyColumn( clazz.getName(),
							field.getName(), String.class, field.getValidator() ) );
				}
			}
		}
	}

	@Override
	public void upgradeDatabaseVersion539ToVersion540()
	{
		// This step and the 608-to-609 step run the same index creation.
		createCaseInsensitiveIndexes();
	}

	@Override
	public void upgradeDatabaseVersion608ToVersion609()
	{
		// The index helper still selects fields present at version 539, even when it runs as the
		// 608-to-609 step.
		createCaseInsensitiveIndexes();
	}

	private void createCaseInsensitiveIndexes()
	{
		IDatabaseDialect dialect = connection.getDialect();
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				// Only indexed String or Character fields get a case-insensitive index. Fields
				// without a validator are skipped before shouldIndex is called.
				if( field.getValidator() != null && field.getValidator().shouldIndex() &&
						field.isPresentWhen( 539 ) &&
						( field.getType().equals( String.class ) || field.getType().equals(
								Character.class ) ) )
				{
					String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
					String sqlAddIndex = dialect.getSqlAddStringIndex( tableBase, field.getName(), field.getValidator() );
					// Each index is added through the "quiet" helper, labelled with the field
					// name.
					DatabaseHelper.quietExecuteAddIndex( connection, sqlAddIndex, "CI index on " + field.getName() );
				}
			}
		}
	}

	/**
	 * Recreate the phase view when the phases change.
	 */
	@Override
	protected void refreshPhaseView()
	{
		IDatabaseDialect dialect = connection.getDialect();
		// The loop builds six SELECTs for codes 1 to 6, joined by " UNION". The separator is added
		// only once the buffer already holds a row.
		StringBuilder query = new StringBuilder( 300 );
		// 4 is not used, so it gets a placeholder title
		for( int dbCode = 1; dbCode < 7; dbCode++ )
		{
			if( query.length() != 0 )
			{
				query.append( " UNION\n" );
			}

			String title;
			if( dbCode == 4 )
			{
				title = "Unused";
			}
			else
			{
				// Code 4 is skipped here, so Phase.fromDbCode is never asked for it.
				title = Phase.fromDbCode( dbCode ).getName();
			}

			//TODO: reference fields to make it more robust
			query.append( "SELECT " ).append( dialect.getIntegerConstant( dbCode ) ).append( " phase_id, " ).
					append( dialect.getStringConstant( "" ) ).append( " phase_help1, " ).
					append( dialect.getStringConstant( "" ) ).append( " phase_help2, " ).
					append( dialect.getStringConstant( "" ) ).append( " phase_help3, " ).
					append( dialect.getStringConstant( title ) ).append( " phase_title" ).
					append( " FROM DUAL" );

		}

		// The base class replaces the "phase" view with the assembled query.
		recreateView( "phase", query.toString() );
	}
}
