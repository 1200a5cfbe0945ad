package com.welvitro.database;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.periodic.IPeriodicTask;
import com.welvitro.ccollab.datamodel.periodic.PeriodicTaskHsqldb;
import com.welvitro.collections.Pair;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database connector for HSQL database, including functions and syntax definitions.
 */
public class DatabaseDialectHypersonic extends DatabaseDialectBase
{
	private static final Log log = LogFactory.getLog(DatabaseDialectHypersonic.class);

	private final static int ERR_OBJECT_NOT_FOUND = -5501;
	private final static int ERR_OBJECT_ALREADY_EXISTS = -5504;
	/**
	 * Static caches, shared by every dialect instance and connection.
	 */
	private static final ConcurrentHashMap<String, String> TABLE_NAME_CACHE = new ConcurrentHashMap<String, String>( 30 );
	private static final ConcurrentHashMap<Pair<String, String>, String> FIELD_NAME_CACHE = new ConcurrentHashMap<Pair<String, String>, String>( 300 );

	public DatabaseDialectHypersonic( Connection jdbcConnection )
	{
		super( jdbcConnection );
	}

	/**
	 * Static, so the setter changes the directory for every instance.
	 */
	private static String contentCacheDir = "collaborator-content-cache";
	public static void setContentCacheDir( String dir )
	{
		contentCacheDir = dir;
	}

	private String getContentCacheDir()
	{
		return contentCacheDir;
	}

	public void backup( final DatabaseConnection db ) throws SQLException
	{
		log.info( "Beginning database backup." );

		// Where we want it
		File destDir = new File( getContentCacheDir(), "db_backups" );
		// The path given to BACKUP and written to the log is resolved against the process working
		// directory.
		destDir = destDir.getAbsoluteFile();

		// A temporary filename
		File tempBackup = new File( destDir, "temp.backup.tar.gz" );
		// A leftover temporary file means an earlier run stopped before the rename. If it cannot
		// be deleted, no backup is taken at all.
		if ( tempBackup.exists() )
		{
			log.warn( "Temporary backup file exists. The previous automatic backup may have failed. File: " + tempBackup );
			boolean success = tempBackup.delete();
			if ( !success )
			{
				log.error( "Could not delete temporary backup file. Your data can not be backed up automatically!" );
				return;
			}
		}

		// Perform the backup
		db.executeStatement( "CHECKPOINT" );
		// The backup goes to a temporary name first, so a failed run never replaces the previous
		// file for that weekday.
		db.executeStatement( "BACKUP DATABASE TO " + getStringConstant( tempBackup.toString() ) + " NOT BLOCKING" );

		// Move the temporary backup to its final (day of week) name
		Calendar now = Calendar.getInstance();
		// English day names keep file names independent of the server locale. This gives at most
		// seven rotating files, e.g. "Monday.tar.gz", each replacing the one from a week before.
		String dayOfWeek = now.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH );
		File destFile = new File( destDir, dayOfWeek + ".tar.gz" );

		if ( destFile.exists() )
		{
			// The old file is removed before the rename because File.renameTo may fail when the
			// target exists. On failure the new backup stays under the temporary name, and the
			// next run deletes it.
			boolean success = destFile.delete();
			if ( !success )
			{
				log.error( "Could not delete old backup file: " + destFile );
				log.error( "Automatic backups can not continue." );
				log.error( "Today's backup is here: " + tempBackup );
				return;
			}
		}

		boolean success = tempBackup.renameTo( destFile );
		if ( !success )
		{
			log.error( "Could not rename " + tempBackup + " to " + destFile );
			log.error( "Automatic backup did not complete successfully." );
			return;
		}

		log.info( "Database backed up to file: " + destFile );
	}

	public void shutdown( final DatabaseConnection db ) throws SQLException
	{
		db.executeStatement( "SHUTDOWN" );
	}

	/**
	 * Specifies whether this dialect is only for use in a trial mode, and should not be used in production.
	 *
	 * @return true or false
	 *
	 */
	@Override
	public boolean isTrialOnly()
	{
		return true;
	}

	public int getMaximumItemsForCaseClause()
	{
		return 500;
	}

	public void createTable( DatabaseConnection db, String tableNameRoot, String tableName, DataFieldInfo[] fields,
							 int primaryKey ) throws SQLException
	{
		// Runs once per dialect instance, as the flag is an instance field.
		setupDatabase( db );

		StringBuilder sql = new StringBuilder();
		ArrayList<String> indexes = new ArrayList<String>();

		sql.append( "CREATE CACHED TABLE " + tableNameRoot + " ( " );

		for ( int f = 0; f < fields.length; f++ )
		{
			// primaryKey is an index into fields; a value outside 0..fields.length-1 makes no
			// column the key. The key column gets an identity starting at 1, and every other
			// column is NOT NULL.
			boolean isPrimaryKey = primaryKey == f;
			if ( f != 0 )
				sql.append( ", " );

			sql.append( getColumnDefinition( tableName, fields[ f ].getName(), fields[ f ].getType(), fields[ f ].getValidator() ) );

			if ( isPrimaryKey )
				sql.append( " GENERATED BY DEFAULT AS IDENTITY ( START WITH 1 ) PRIMARY KEY" );
			else
				sql.append( " NOT NULL" );

			String indexSQL = getSqlAddIndex( tableName, fields[ f ] );
			// The key column never gets a separate index.
			if ( indexSQL != null && !isPrimaryKey )
				indexes.add( indexSQL );
		}

		sql.append( " ); " );

		// Indexes run only after the table exists, since they refer to it.
		db.executeStatement( sql.toString() );

		for ( String indexSQL : indexes )
			db.executeStatement( indexSQL );
	}

	public String getDateDiffInSecondsExpression( String laterDate, String earlierDate )
	{
		// The earlier date comes first, so the result is positive when laterDate is later.
		return "DATEDIFF( 'ss', " + earlierDate + ", " + laterDate + " )";
	}

	public String getDateConstant( Date date )
	{
		return "TIMESTAMP " + super.getDateConstant( date );
	}

	public String getEscapedDatabaseObjectName( String name )
	{
		return '"' + name + '"';
	}

	public String getModuloFunction( String a, String b )
	{
		return "MOD( " + a + ", " + b + ")";
	}

	public String getSqlRoundFunction( String expr )
	{
		return "ROUND(" + expr + ",0)";
	}

	public String getStringComparisonExpression( String leftHandSide, String operator, String rightHandSide )
	{
		// Upper-casing both sides makes the comparison ignore case.
		return "UPPER(" + leftHandSide + ")" + operator + "UPPER(" + rightHandSide + ")";
	}

	public String getSqlAddSeconds( String dateExpr, String secsExpr )
	{
		// interval arithmetic
		return "(" + dateExpr + " + (" + secsExpr + ") SECOND)";
	}

	public String getSqlConvertUnixSecondsToDateTime( String secsExpr )
	{
		return "TIMESTAMP(" + secsExpr + ")";
	}

	/**
	 * Return an expression that test whether the value of sqlExpr contains the given substring, ignoring
	 * case.
	 *
	 * @param sqlExpr   expression to search for substring
	 * @param substring constant string (not an SQL expression)
	 * @return SQL boolean expression which is TRUE when the sqlExpr contains the substring.
	 */
	protected String getSqlContainsStringNonTrivial( String sqlExpr, String substring )
	{
		String escaped = substring;
		// escape certain characters that have special meaning
		escaped = escaped.toLowerCase();
		// The '!' escape character is doubled first; escaping it after '_' and '%' would double
		// the escapes just added. For example, "A_b!" becomes "a!_b!!", giving the pattern
		// '%a!_b!!%'.
		escaped = StringUtils.replace( escaped, "!", "!!" );
		escaped = StringUtils.replace( escaped, "_", "!_" );
		escaped = StringUtils.replace( escaped, "%", "!%" );

		// Both sides are lower-cased, so the match ignores case, and '%' on each end matches the
		// substring anywhere.
		return "LOWER(" + sqlExpr + ") LIKE " + getStringConstant( '%' + escaped + '%' ) + " ESCAPE '!'";
	}

	public String getSqlTrimFunction( String expr )
	{
		return "TRIM(BOTH FROM " + expr + ")";
	}

	public int getMaximumLimit()
	{
		return 10000;
	}

	public String[] getSqlAddColumn( String tableName, // the 'users' table
									 String fieldName, // the 'age' field to add
									 Class<?> dataType, // the data type of Integer
									 DataValidator validator, // the min/max/allowed values
									 Object defaultValue ) // the default value, or null
	{
		ArrayList<String> commands = new ArrayList<String>();

		// add the field itself
		String command = "ALTER TABLE " + getNormalizedTableName( tableName ) + " ADD COLUMN " +
				getColumnDefinition( tableName, fieldName, dataType, validator );

		// An Integer column whose default yields no string adds no command, so the method returns
		// null.
		if ( dataType == Integer.class )
		{
			String defaultString = DatabaseUtils.getIntegerString( defaultValue );
			if ( defaultString != null )
			{
				command = command + " DEFAULT " + defaultString;
				commands.add( command );
			}
		}
		else if ( dataType == String.class || dataType == Character.class )
		{
			// defaultValue must be non-null here. An empty string adds the column without a
			// DEFAULT.
			String defaultString = defaultValue.toString();
			if ( defaultString.length() > 0 )
				command = command + " DEFAULT " + getStringConstant( defaultString );
			commands.add( command );
		}
		else if ( dataType == Date.class && defaultValue instanceof Date )
		{
			command = command + " DEFAULT " + getDateConstant( ( Date )defaultValue );
			commands.add( command );
		}
		// Empty means the type is unhandled or no usable default was given. No index command is
		// produced in that case.
		if ( commands.isEmpty() )
		{
			log.error( "Unknown data type: cannot convert Java class `" + dataType + "` to embedded database type, data = " + defaultValue );
			return null;
		}

		// add the indexes if needed
		if ( validator != null && validator.shouldIndex )
		{
			String indexCommand;

			if ( isStringField( dataType ) )
				indexCommand = getSqlAddStringIndex( tableName, fieldName, validator );
			else
				indexCommand = getSqlAddIndex( tableName, fieldName, validator );

			if ( indexCommand != null )
				commands.add( indexCommand );
		}

		return commands.toArray( new String[ commands.size() ] );
	}

	public void createView( DatabaseConnection db, String viewName, String sqlSelect ) throws SQLException
	{
		// Dropping first makes this act as create-or-replace.
		deleteView( db, viewName );
		db.executeStatement( "CREATE VIEW " + viewName + " AS " + sqlSelect );
	}

	public String getSqlDeleteColumn( String tableName, // the 'users' table
									  String fieldName ) // the 'age' field to drop
	{
		return "ALTER TABLE " + getNormalizedTableName( tableName ) + " DROP COLUMN " +
				getNormalizedFieldName( getNormalizedTableNameForFields( tableName ), fieldName );
	}

	public void deleteView( DatabaseConnection db, String viewName ) throws SQLException
	{
		db.executeStatement( "DROP VIEW IF EXISTS " + viewName + " CASCADE" );
	}

	public void deleteTable( DatabaseConnection db, String tableName, boolean isTemporary ) throws SQLException
	{
		db.executeStatement( "DROP TABLE IF EXISTS " + getNormalizedTableName( tableName ) + " CASCADE" );
	}

	public void dropIndexIfExists( DatabaseConnection db, String tableName, String indexName )
	{
		try
		{
			// Any SQLException is swallowed, so callers never see a failed drop.
			db.executeStatement( "DROP INDEX " + indexName + " IF EXISTS " );
		}
		catch ( SQLException e )
		{
			//ignore
		}
	}

	/**
	 * Return special SQL statements to alter a column definition.
	 */
	public String getSqlModifyColumn( String tableName, // the 'users' table
									  String fieldName, // the 'age' field to modify
									  Class<?> dataType, // the data type of Integer
									  DataValidator validator ) // the min/max/allowed values
	{
		return "ALTER TABLE " + getNormalizedTableName( tableName ) + " ALTER COLUMN " +
				getColumnDefinition( tableName, fieldName, dataType, validator );
	}

	public String getStringConstant( String constant )
	{
		// Single quotes are doubled, e.g. it's becomes 'it''s'.
		return "'" + StringUtils.replace( constant, "'", "''" ) + "'";
	}

	private boolean isStringConstant( String expression )
	{
		return expression.startsWith( "'" ) && expression.endsWith( "'" );
	}

	@Override
	public String getSqlCaseFunction( String switchOnExpr,
									  List<Pair<String, String>> ifThenExprs,
									  String elseExpr )
	{
		// a constant string in the first return value gets an explicit LONGVARCHAR type
		if ( ifThenExprs.size() > 0 )
		{
			List<Pair<String, String>> newList = Lists.newArrayListWithCapacity( ifThenExprs.size() );

			// same everything but ifThenExprs[ 0 ];
			Pair<String, String> firstItem = ifThenExprs.get( 0 );

			// check and replace ifThenExprs[ 0 ]
			String returnValue = firstItem.getB();
			// Only the first THEN value is changed, and the caller's list is not modified. For
			// example, ('1', 'x') becomes ('1', CAST ('x' AS LONGVARCHAR)).
			if ( isStringConstant( returnValue ) )
			{
				returnValue = "CAST (" + returnValue + " AS LONGVARCHAR)";
				firstItem = Pair.of( firstItem.getA(), returnValue );
			}
			newList.add( firstItem );

			// all the others
			newList.addAll( ifThenExprs.subList( 1, ifThenExprs.size() ) );

			ifThenExprs = newList;
		}

		return super.getSqlCaseFunction( switchOnExpr, ifThenExprs, elseExpr );
	}

	@Override
	public boolean getDriverSupportsExecuteUpdate()
	{
		return false;
	}

	@Override
	public Integer getLastKey( DatabaseConnection db, String tableNameEscaped, Statement statement ) throws SQLException
	{
		Connection con = statement.getConnection();
		Statement stmt = con.createStatement();
		try
		{
			// IDENTITY() reports the last key generated in this session, so it runs on the same
			// connection as the insert statement. It returns null when no row comes back.
			stmt.execute( "CALL IDENTITY()" );
			ResultSet rs = stmt.getResultSet();
			try
			{
				if ( !rs.next() )
					return null;
				return rs.getInt( 1 );
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
	}

	public boolean isErrorTableDoesNotExist( String errorMessage )
	{
		// indexOf == 0 means the message must start with that text.
		if ( errorMessage.indexOf( "Table" ) == 0 && errorMessage.indexOf( "doesn't exist" ) > 0 )
			return true;
		if ( errorMessage.indexOf( "Table not found in statement" ) == 0 )
			return true;

		return false;
	}

	public boolean isErrorTableDoesNotExist( SQLException sqle )
	{
		if ( sqle.getErrorCode() == ERR_OBJECT_NOT_FOUND )
			return true;

		return false;
	}

	public boolean isErrorDuplicateIndexName( Throwable t )
	{
		if ( !( t instanceof SQLException ) )
			return false;

		SQLException sqle = ( SQLException )t;
		return sqle.getErrorCode() == ERR_OBJECT_ALREADY_EXISTS;
	}

	@Override
	protected ConcurrentHashMap<String, String> getNormalizedTableNameCache()
	{
		return TABLE_NAME_CACHE;
	}

	@Override
	protected ConcurrentHashMap<String, String> getNormalizedTableNameForFieldsCache()
	{
		// Both table-name lookups share one map, so a value cached by either is returned by the
		// other.
		return TABLE_NAME_CACHE;
	}

	@Override
	protected ConcurrentHashMap<Pair<String, String>, String> getNormalizedFieldNameCache()
	{
		return FIELD_NAME_CACHE;
	}

	@Override
	public String getNormalizedTableNameNoCache( String tableName )
	{
		String normalName = super.getNormalizedTableNameNoCache( tableName );
		// Locale.ENGLISH keeps upper-casing the same under any default locale.
		return normalName.toUpperCase( Locale.ENGLISH );
	}

	@Override
	protected String getNormalizedFieldNameNoCache( String tableName, String fieldName )
	{
		return super.getNormalizedFieldNameNoCache( tableName, fieldName ).toUpperCase( Locale.ENGLISH );
	}

	@Override
	public boolean supportsMultipleValues()
	{
		return false;
	}

	private boolean haveRunSetupDatabase = false;

	private void setupDatabase( DatabaseConnection db ) throws SQLException
	{
		if ( haveRunSetupDatabase )
			return;
		// turn on multi-version concurrency control
		db.executeStatement( "SET DATABASE TRANSACTION CONTROL MVCC" );
		haveRunSetupDatabase = true;
	}

	@Override
	public int getTransactionIsolationLevel()
	{
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	@Override
	public int getMaximumBigStringLength()
	{
		return 65536;
	}

	/**
	 * Return '[field_name] [datatype] (size) ...' for use in CREATE TABLE or ADD COLUMN statements
	 *
	 * @param tableName Database table name for this field
	 * @param fieldName Field name
	 * @param dataType  Java data type (e.g. String.class)
	 * @param validator A field validator, or NULL
	 * @return String which appears as field definition in table definitions
	 */
	private String getColumnDefinition( String tableName, String fieldName, Class<?> dataType, DataValidator validator )
	{
		return getNormalizedFieldName( getNormalizedTableNameForFields( tableName ), fieldName ) + " " + getSqlDataType( dataType, validator );
	}

	/**
	 * Convert a Java data type to a Hypersonic database datatype
	 *
	 * @param dataType  Java Class
	 * @param validator A field validator, or NULL
	 * @return SQL datatype which can be embedded in CREATE TABLE statements
	 */
	private String getSqlDataType( Class<?> dataType, DataValidator validator )
	{
		if ( dataType == String.class )
		{
			if ( validator == null )
				return "VARCHAR (255)";

			// Examples: a null validator gives VARCHAR (255), min = max = 40 gives CHAR (40), max
			// 100 gives VARCHAR (100), and max 300 gives LONGVARCHAR. Unknown Java types yield
			// null.
			if ( validator.max > 255 )
				return "LONGVARCHAR";

			if ( validator.min == validator.max )
				return "CHAR (" + validator.min + ")";

			return "VARCHAR (" + validator.max + ")";
		}
		else if ( dataType == Integer.class )
			return "INTEGER";
		else if ( dataType == Character.class )
			return "CHAR (1)";
		else if ( dataType == Date.class )
		{
			// stored without timezone information
			return "DATETIME";
		}
		else
			return null;
	}

	public String getCastVarcharToInt( String fieldname )
	{
		return "CAST( " + fieldname + " AS INTEGER)";
	}

	public String getCastIntToVarchar( String sqlExpression )
	{
		return "CAST( " + sqlExpression + " AS LONGVARCHAR )";
	}

	/**
	 * This is for unit testing only!!!
	 */
	public static Connection getTestConnection( String filePath ) throws SQLException
	{
		return getTestConnection( filePath, false );
	}

	/**
	 * @param filePath     path to where test db files are
	 * @param filesReadOnly Treat db files as read-only. Caller must call conn.close() when
	 *                     done
	 */
	public static Connection getTestConnection( String filePath, boolean filesReadOnly ) throws SQLException
	{
		try
		{
			Class.forName( "org.hsqldb.jdbcDriver" );
		}
		catch ( ClassNotFoundException e )
		{
			log.error( "Error getting test connection." );
			return null;
		}

		// For example, "db/test" with filesReadOnly becomes
		// "jdbc:hsqldb:file:db/test;files_readonly=true". Null is returned when the driver class
		// cannot be loaded.
		String url = "jdbc:hsqldb:file:" + filePath;
		if ( filesReadOnly )
			url += ";files_readonly=true";

		return DriverManager.getConnection( url );
	}

	/**
	 * Read the table, body and name of every trigger in the database.
	 */
	public List<IDatabaseDialect.TriggerDetails> getTriggers( DatabaseConnection db )
			throws SQLException
	{
		List<IDatabaseDialect.TriggerDetails> out = new ArrayList<IDatabaseDialect.TriggerDetails>();
		Connection conn = db.getConnection();

		Statement st = conn.createStatement();
		ResultSet RS = st.executeQuery( "SELECT * FROM INFORMATION_SCHEMA.TRIGGERS" );

		while ( RS.next() )
		{
			IDatabaseDialect.TriggerDetails deets = new IDatabaseDialect.TriggerDetails();
			deets.setTable( RS.getString( "EVENT_OBJECT_TABLE" ) );
			deets.setBody( RS.getString( "ACTION_STATEMENT" ) );
			deets.setName( RS.getString( "TRIGGER_NAME" ) );
			out.add( deets );
		}
		RS.close();
		st.close();
		return out;
	}

	@Override
	public Collection<? extends IPeriodicTask> createPeriodicTasks()
	{
		return Lists.newArrayList( new PeriodicTaskHsqldb() );
	}

	@Override
	public String getSqlSelectWithoutTables( String selectExpression )
	{
		// The one-row VALUES table makes the select return exactly one row.
		return selectExpression + " FROM ( VALUES ( 0 ) )";
	}

	public void convertTablesToInMemory( DatabaseConnection db ) throws SQLException
	{
		for ( String table : getTables( db ) )
		{
			// Every table returned by getTables is switched to MEMORY type, one statement per
			// table.
			db.executeStatement( "SET TABLE " + table + " TYPE MEMORY" );
		}
	}

}
