/*
 * Runs database maintenance and diagnostics over one shared DatabaseConnection, building every SQL
 * statement from table and field names normalized by the connection's IDatabaseDialect.
 * checkDatabaseSchema compares the tables and columns expected from Engine's data classes with
 * those the database reports, then looks for unknown triggers. The repair methods issue UPDATE and
 * DELETE statements and report each outcome to an IDiagnosticRunner as SUCCESS, WARNING or
 * FAILURE. The constructor stores only the connection; setEngine supplies the engine and builds
 * the query-based delegate. All SQL runs through executeQuery for row streams or
 * executeQueryIgnoreResult for affected-row counts.
 */
package com.welvitro.ccollab.database;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation of ICollaboratorStoredProcedures working on a DatabaseConnection.
 * Query-based procedures are delegated to QueryCollaboratorStoredProcedures.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	private static final Log log = LogFactory.getLog( AbstractCollaboratorStoredProcedures.class);
    /**
     * Passed as the row cap to every lookup query in fixDatabaseData.
     */
    public static final int MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER = 10000;
	private final String CUSTOM_FIELD_REVIEW_REJECT_REASONS = "Review Reject Reasons";


    /**
     * Shared by every method; each operation fetches the JDBC connection and the dialect from it.
     */
    protected DatabaseConnection connection;
    protected Engine engine;
	/**
	 * Stays null until setEngine runs, and each later setEngine call replaces it.
	 */
	QueryCollaboratorStoredProcedures storedProcsByQueryInterface;

	private static final int BUFFER_LENGTH = 100;
	private static final int BIG_BUFFER_LENGTH = 4096;

	/**
	 * Only the connection is set here; engine and storedProcsByQueryInterface remain null until
	 * setEngine.
	 */
	protected AbstractCollaboratorStoredProcedures( DatabaseConnection connection )
	{
		this.connection = connection;
	}


	/**
	 * Returns a parenthesized, comma separated list of the string constants of the comment type codes
	 * that are counted in the metrics summary, for use in an SQL IN clause.
	 * @return The list, never null. Includes commas, but no spaces.
	 */
	static public String getInClauseForCommentsCountingForMetrics( IDatabaseDialect dialect )
	{
		StringBuilder sql = new StringBuilder(300);
		int counter = 0;
		for( CommentType type : CommentType.values() )
			if( type.isCountedInMetricsSummary() )
			{
				// The post-increment writes '(' before the first counted code and ',' before each
				// later one, so two counted codes give "(c1,c2)" in the dialect's string-constant
				// form. If no type is counted, only the closing ')' is appended and the result is
				// ")".
				sql.append( counter++ > 0 ? ',' : '(' );
				sql.append( dialect.getStringConstant( type.getCode()) );
			}
		sql.append(')');
		return sql.toString();
	}


    @Override
    public void setEngine( Engine engine, IEngineImplementationDataStore dataStore )
    {
        this.engine = engine;
	    // A new delegate is created on each call, bound to the given engine and data store.
	    this.storedProcsByQueryInterface = new QueryCollaboratorStoredProcedures( engine, dataStore );
    }

    @Override
    public IDatabaseDialect getDatabaseDialect()
	{
		return connection.getDialect();
	}

	@Override
	public IQueryResultStream queryDynamicReport( int maxResultsAllowed, String sql )
	{
		// The caller's SQL goes to executeQuery unchanged on the raw JDBC connection, with the
		// caller's row limit.
		return executeQuery(connection.getConnection(), maxResultsAllowed, sql);
	}

	@Override
	public void checkDatabaseSchema( IDiagnosticRunner runner )
	{
		IDatabaseDialect dialect = connection.getDialect();
		Set<String> actualTableNames;
		try
		{
			// If listing tables fails, the whole check stops with CollaboratorDatabaseException
			// and nothing is registered with the runner.
			actualTableNames = dialect.getTables( connection );
		}
		catch( SQLException e )
		{
			throw new CollaboratorDatabaseException( e );
		}

		Class<? extends DataObjectBase<?,?>>[] dataClasses = Engine.getAllDataClasses();
		Set<String> expectedTableNames = Sets.newLinkedHashSet();
		for( Class<? extends DataObjectBase<?,?>> dataClass : dataClasses )
		{
			// The expected name comes from the class name via getTableName and is normalized by
			// the dialect, then compared with the names from getTables.
			String tableName = dialect.getNormalizedTableName( getTableName( dataClass ) );
			expectedTableNames.add( tableName );
			// A missing table gets one FAILURE and its columns are not checked. Only tables that
			// exist go on to the column comparison.
			if( !actualTableNames.contains( tableName ) )
			{
				runner.registerDiagnosticCompletion( "'" + tableName + "' Table", IDiagnosticRunner.Result.FAILURE, "The '" + tableName + "' table is missing from the database." );
			}
			else
			{
				checkDatabaseTableSchema(dataClass, runner);
			}
		}
		// Tables the database has that match no data class each get a WARNING. The single SUCCESS
		// is registered only when there are none.
		Set<String> extraTables = Sets.difference( actualTableNames, expectedTableNames );
		for( String tableName : extraTables )
		{
			runner.registerDiagnosticCompletion( "Extra Tables", IDiagnosticRunner.Result.WARNING, "Found an unknown table: " + tableName);
		}
		if( extraTables.isEmpty() )
		{
			runner.registerDiagnosticCompletion( "Extra Tables", IDiagnosticRunner.Result.SUCCESS, "No extra tables found." );
		}

        // verify each table's indexes
        checkDatabaseTableIndexes(null, runner);
        
        // make sure there are no unknown triggers that might cause problems
        checkDatabaseTableTriggers(runner);
	}
    
    private void checkDatabaseTableTriggers(IDiagnosticRunner runner)
    {
        // The returned JDBC connection is not used; the dialect is given the DatabaseConnection
        // wrapper instead.
        connection.getConnection();
        List<IDatabaseDialect.TriggerDetails> triggers;
        try
        {
            // A failure to read triggers becomes a WARNING plus a log entry, and this check ends
            // without throwing, so the schema check still completes.
            triggers = connection.getDialect().getTriggers(connection);
        } catch (SQLException ex)
        {
            runner.registerDiagnosticCompletion( "Checking Database Triggers", IDiagnosticRunner.Result.WARNING,
                    "Error while checking the Database for triggers: " + ex.getMessage()
                   );
            log.warn("Error while checking the databse for triggers.", ex);
            return;
        }
        
        // Unlike an error, a null list only logs and registers nothing with the runner.
        if (triggers == null)
        {
            // the dialect may not implement getTriggers(connection)
            log.error("Dialect.getTriggers() returned null. Unimplemented?");
            return;
        }
        
        // An empty list gives one SUCCESS. A list holding only sequence triggers registers nothing
        // at all, because the loop skips every entry.
        if (triggers.size() == 0)
        {
            runner.registerDiagnosticCompletion("Triggers", IDiagnosticRunner.Result.SUCCESS, "No database triggers found.");
            return;
        }
        
        
        for (IDatabaseDialect.TriggerDetails deets : triggers)
        {
            String triggerName = deets.getName();
            
            // Sequence triggers are expected and are not reported.
            if (triggerName != null && !triggerName.equals("") && triggerName.endsWith("_SEQ_TRIGGER"))
                continue;
            
            // Each unknown trigger gets its own WARNING carrying the dialect's toString() details.
            String message = "Found the following unknown trigger. It may adversely affect your server's performance:\n" + deets.toString();
		    runner.registerDiagnosticCompletion( "Unexpected Trigger", IDiagnosticRunner.Result.WARNING, message);
        }
    }

    // Index checking is not implemented; this does nothing.
    private void checkDatabaseTableIndexes(Class<? extends DataObjectBase<?, ?>> dataClass, IDiagnosticRunner runner)
    {
    }

/**
 * Compares the columns of one table already known to exist with the fields Engine declares for its
 * data class.
 */
private void checkDatabaseTableSchema( Class<? extends DataObjectBase<?, ?>> dataClass, IDiagnosticRunner runner )
	{
		DialectTable table = new DialectTable(connection.getDialect(), getTableName( dataClass ) );
		String[] cols = getColumnsInTable(connection.getConnection(), table.getName() );
		// Exact string equality in a HashSet, so column names must match in case as well as
		// spelling.
		Set<String> actualColumnNames = Sets.newHashSet( Arrays.asList( cols ) );
		DataFieldInfo[] expectedColumns = Engine.getFields( dataClass );
		Set<String> expectedColumnNames = Sets.newHashSetWithExpectedSize( expectedColumns.length );
		for( int i = 0; i < expectedColumns.length; i++ )
		{
			// Each logical field name is mapped through DialectTable.getField, so expected names
			// are compared in the dialect's column form.
			expectedColumnNames.add( table.getField( expectedColumns[i].getName() ) );
		}

		// Both differences are live views. Extra columns each get a WARNING and missing ones each
		// get a FAILURE; SUCCESS is registered only when the two sets are equal.
		Set<String> extraColumns = Sets.difference( actualColumnNames, expectedColumnNames );
		Set<String> missingColumns = Sets.difference( expectedColumnNames, actualColumnNames );
		String testName = "'" + table.getName() + "' Table";
		for (String colName : extraColumns) {
			runner.registerDiagnosticCompletion( testName, IDiagnosticRunner.Result.WARNING, "Table has an extra column: " + colName );
		}
		for (String colName : missingColumns) {
			runner.registerDiagnosticCompletion( testName, IDiagnosticRunner.Result.FAILURE, "Table is missing a column: " + colName );
		}
		if( actualColumnNames.equals( expectedColumnNames ) )
		{
			runner.registerDiagnosticCompletion( testName, IDiagnosticRunner.Result.SUCCESS, "The table has the expected columns." );
		}
    }

    private String getTableName( Class<? extends DataObjectBase<?, ?>> dataClass )
	{
		// Example: a class named pkg.ReviewData becomes ReviewData after the last dot, then Review
		// after the substring.
		String tableName = dataClass.getName();
		tableName = StringUtils.substringAfterLast( tableName, "." );
		// Drops the last four characters whether or not they spell Data. A simple name shorter
		// than four characters throws StringIndexOutOfBoundsException.
		tableName = tableName.substring( 0, tableName.length() - "Data".length() );
		return tableName;
	}

	@Override
	public int deleteOldNotificationsData( IDiagnosticRunner runner )
	{
		// Rows with createdOn strictly older than this many days before now are deleted.
		final int MAX_NOTIFICATION_AGE_DAYS = 90;
		
		// A null runner means nothing is reported; the count is still returned.
		boolean runningInteractively = (runner != null);
		
		Connection dbConn = connection.getConnection();
		IDatabaseDialect dialect = connection.getDialect();

		java.util.Calendar cal = java.util.Calendar.getInstance();
        // The calendar starts from UtcDateUtils.UTC() and is moved back 90 days, so a notification
        // created 100 days ago is deleted and one created 89 days ago is kept.
        cal.setTime( com.welvitro.util.UtcDateUtils.UTC() );
		cal.add( java.util.Calendar.DAY_OF_MONTH, -MAX_NOTIFICATION_AGE_DAYS );

		String sqlCutoffDate = dialect.getDateConstant( cal.getTime() );
		String sqlNotificationTable = dialect.getNormalizedTableName("notification");
		String sqlNotificationCreatedOnField = dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields("notification"), "createdOn" );
		
		String deleteQuery = "DELETE FROM " + sqlNotificationTable + " WHERE " +
			sqlNotificationCreatedOnField +	" < " + sqlCutoffDate;
		
		// A negative count is treated as a query error below and is returned to the caller
		// unchanged.
		int deletedCount = executeQueryIgnoreResult(dbConn, deleteQuery);

		if (runningInteractively) {
			IDiagnosticRunner.Result res;
			String comment;

			if (deletedCount < 0) {
				res = IDiagnosticRunner.Result.FAILURE;
				comment = "Database query error, check server logs for more information";
			} else {
				res = IDiagnosticRunner.Result.SUCCESS;
				comment = deletedCount + " old notifications deleted";
			}
			runner.registerDiagnosticCompletion("old notification data deletion complete",
					res, comment);
		}
		
		return deletedCount;	
	}

	/**
	 * Repairs inconsistent data: dates before the minimum database date, oversized comment line numbers,
	 * group memberships of missing users and duplicate group memberships.
	 */
	@Override
	public void fixDatabaseData( IDiagnosticRunner runner )
	{
		Connection dbConn = connection.getConnection();
		IDatabaseDialect dialect = connection.getDialect();

		// Every Date field of every data class is raised to the minimum database date wherever it
		// holds an earlier value.
		String sqlMinDate = dialect.getDateConstant( Engine.MIN_DATABASE_DATE );
		for( Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses() )
		{
			String sqlTableName = dialect.getNormalizedTableName( clazz.getName() );
			String sqlTableFieldName = dialect.getNormalizedTableNameForFields( clazz.getName() );
			for( DataFieldInfo field : Engine.getFields( clazz ) )
			{
				if( Date.class.equals( field.getType() ) )
				{
					String sqlFieldName = dialect.getNormalizedFieldName( sqlTableFieldName, field.getName() );
					int nUpdates = executeQueryIgnoreResult(dbConn, "UPDATE " + sqlTableName + " SET " + sqlFieldName + "=" + sqlMinDate +
						" WHERE " + sqlFieldName + "<" + sqlMinDate );
					// Zero updated rows is SUCCESS. Any repaired rows count as FAILURE, because
					// bad data existed, and a negative count reports a query error. Five clamped
					// dates give FAILURE with "5 dates in ... were earlier".
					runner.registerDiagnosticCompletion(sqlFieldName + " early",
						nUpdates == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
						nUpdates >= 0 ? nUpdates + " dates in " + sqlFieldName + " were earlier than the minimum date of " + sqlMinDate : "Database query error");
				}
			}
		}


		String sqlCommentTable = dialect.getNormalizedTableName( "comment" );
		String sqlCommentLineNumberField = dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields( "comment" ), "lineNumber" );
		String sqlZero = dialect.getIntegerConstant( 0 );
		String sqlMillion = dialect.getIntegerConstant( 1000000 );

		// Comment line numbers of a million or more are treated as invalid and reset to zero.
		int nUpdates = executeQueryIgnoreResult(dbConn, "UPDATE " + sqlCommentTable + " SET " + sqlCommentLineNumberField + "=" + sqlZero +
			" WHERE " + sqlCommentLineNumberField + ">="  + sqlMillion );
		// Same reporting rule as the date repair: zero rows is SUCCESS, any reset rows are
		// FAILURE, and a negative count is a query error.
		runner.registerDiagnosticCompletion( sqlCommentLineNumberField + " too large",
			nUpdates == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
			nUpdates >= 0 ? nUpdates + " comments had invalid, large line number" : "Database query error" );


		{
			// Remove group--user relationships that point to users that no longer exist.
			String sqlGroupUsersTable = dialect.getNormalizedTableName("groupusers");
			String sqlGroupUsersTableForFields = dialect.getNormalizedTableNameForFields("groupusers");
			String sqlUserTableForFields = dialect.getNormalizedTableNameForFields("user");
			String sqlUserIdField = dialect.getNormalizedFieldName(sqlUserTableForFields, "id");
			String sqlUserTable = dialect.getNormalizedTableName( "user" );
			String sqlGroupUserIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "userId" );

			// The LEFT OUTER JOIN with a NULL user id keeps only groupusers rows whose userId has
			// no matching user row.
			List<Object[]> dups = QueryResultStreamUtils.resultsToList(
				executeQuery(dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, "SELECT " + sqlGroupUserIdField + " FROM " + sqlGroupUsersTable + " LEFT OUTER JOIN " + sqlUserTable +
					" ON " + sqlGroupUserIdField + " = " + sqlUserIdField + " WHERE " + sqlUserIdField + " IS NULL") );
			int deletedRefs = 0;
			for( Object[] dup : dups )
			{
				// Casting to Number accepts whichever numeric type the driver returns for the id
				// column.
				int danglingUserId = ((Number)dup[0]).intValue();
				// Each delete removes every row for that user id. If the same dangling id came
				// back on several rows, the later deletes match nothing, so the total is not
				// inflated.
				deletedRefs += executeQueryIgnoreResult(dbConn, "DELETE FROM " + sqlGroupUsersTable + " WHERE " + sqlGroupUserIdField + " = " + dialect.getIntegerConstant(danglingUserId));
			}

			runner.registerDiagnosticCompletion(
				"Invalid Group -> User member records",
				deletedRefs == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
				"Deleted " + deletedRefs + " invalid records"
			);
		}

		{
			// Remove duplicate group--group relationships.
			String sqlGroupGroupsTable = dialect.getNormalizedTableName("groupgroups");
			String sqlGroupGroupsTableForFields = dialect.getNormalizedTableNameForFields("groupgroups");
			String sqlIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "id" );
			String sqlParentIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "parentId" );
			String sqlChildIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "childId" );

			// Each returned row is one duplicated parent/child pair along with its lowest id.
			List<Object[]> groupGroupsDups = QueryResultStreamUtils.resultsToList(
				executeQuery(dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
					"SELECT MIN(" + sqlIdField + "), " + sqlParentIdField + ", " + sqlChildIdField +
					" FROM " + sqlGroupGroupsTable + " GROUP BY " + sqlParentIdField + ", " + sqlChildIdField + " HAVING COUNT(*) > 1")
				);
			int deletedGroupGroupsDups = 0;
			for( Object[] dup : groupGroupsDups )
			{
				int minId = ((Number)dup[0]).intValue();
				int parentId = ((Number)dup[1]).intValue();
				int childId = ((Number)dup[2]).intValue();
				// All rows of the pair except the lowest id are deleted. Example: ids 5, 9 and 12
				// for parent 1 and child 2 keep 5, delete 9 and 12, and add 2 to the count.
				deletedGroupGroupsDups += executeQueryIgnoreResult(dbConn,
					"DELETE FROM " + sqlGroupGroupsTable + " WHERE " +
					sqlIdField + " <> " + dialect.getIntegerConstant( minId ) + " AND " +
					sqlParentIdField + " = " + dialect.getIntegerConstant( parentId ) + " AND " +
					sqlChildIdField + " = " + dialect.getIntegerConstant( childId )

					);
			}

			runner.registerDiagnosticCompletion(
				"Duplicate Group -> Group member records",
				deletedGroupGroupsDups == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
				"Deleted " + deletedGroupGroupsDups + " duplicate records"
			);
		}

		{
			// Remove duplicate group--user relationships.
			String sqlGroupUsersTable = dialect.getNormalizedTableName("groupusers");
			String sqlGroupUsersTableForFields = dialect.getNormalizedTableNameForFields("groupusers");
			String sqlIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "id" );
			String sqlGroupIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "groupId" );
			String sqlUserIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "userId" );

			// Same keep-the-lowest-id scheme as the group-group repair, keyed by group and user.
			List<Object[]> groupUsersDups = QueryResultStreamUtils.resultsToList(
				executeQuery(dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
					"SELECT MIN(" + sqlIdField + "), " + sqlGroupIdField + ", " + sqlUserIdField +
					" FROM " + sqlGroupUsersTable + " GROUP BY " + sqlGroupIdField + ", " + sqlUserIdField + " HAVING COUNT(*) > 1")
				);
			int deletedGroupUsersDups = 0;
			for( Object[] dup : groupUsersDups )
			{
				int minId = ((Number)dup[0]).intValue();
				int groupId = ((Number)dup[1]).intValue();
				int userId = ((Number)dup[2]).intValue();
				deletedGroupUsersDups += executeQueryIgnoreResult(dbConn,
					"DELETE FROM " + sqlGroupUsersTable + " WHERE " +
					sqlIdField + " <> " + dialect.getIntegerConstant( minId ) + " AND " +
					sqlGroupIdField + " = " + dialect.getIntegerConstant( groupId ) + " AND " +
					sqlUserIdField + " = " + dialect.getIntegerConstant( userId )

					);
			}

			runner.registerDiagnosticCompletion(
				"Duplicate Group -> User member records",
				deletedGroupUsersDups == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
				"Deleted " + deletedGroupUsersDups + " duplicate records"
			);
		}

		{
			// Remove duplicate group--user admin relationships.
			String sqlGroupAdminsTable = dialect.getNormalizedTableName("groupadmins");
			String sqlGroupAdminsTableForFields = dialect.getNormalizedTableNameForFields("groupadmins");
			String sqlGroupAdminsIdField = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "id" );
			String sqlGroupAdminsGroupIdField = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "groupId" );
			String sqlAdminUserIdField = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "adminUserId" );

			// Same keep-the-lowest-id scheme, keyed by group and admin user.
			List<Object[]> groupAdminsDups = QueryResultStreamUtils.resultsToList(
				executeQuery(dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
					"SELECT MIN(" + sqlGroupAdminsIdField + "), " + sqlGroupAdminsGroupIdField + ", " + sqlAdminUserIdField +
					" FROM " + sqlGroupAdminsTable + " GROUP BY " + sqlGroupAdminsGroupIdField + ", " + sqlAdminUserIdField + " HAVING COUNT(*) > 1")
				);
			int deletedGroupAdminsDups = 0;
			for( Object[] dup : groupAdminsDups )
			{
				int minId = ((Number)dup[0]).intValue();
				int groupId = ((Number)dup[1]).intValue();
				int adminUserId = ((Number)dup[2]).intValue();
				deletedGroupAdminsDups += executeQueryIgnoreResult(dbConn,
					"DELETE FROM " + sqlGroupAdminsTable + " WHERE " +
					sqlGroupAdminsIdField + " <> " + dialect.getIntegerConstant( minId ) + " AND " +
					sqlGroupAdminsGroupIdField + " = " + dialect.getIntegerConstant( groupId ) + " AND " +
					sqlAdminUserIdField + " = " + dialect.getIntegerConstant( adminUserId )

					);
			}

			runner.registerDiagnosticCompletion(
				"Duplicate Group -> Group Admin member records",
				deletedGroupAdminsDups == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
				"Deleted " + deletedGroupAdminsDups + " duplicate records"
			);
		}

	}

	/**
	 * Moves the data of users whose logins match an earlier user's login under the dialect's
	 * string comparison onto that earlier user, then deletes the later users.
	 */
	@Override
	public void fixUserLoginsDifferingByCase( IDiagnosticRunner runner )
	{
		final IDatabaseDialect dialect = getDatabaseDialect();
		String userTable = dialect.getNormalizedTableName( "user" );
		final String userPrefix = dialect.getNormalizedTableNameForFields("user");
		String userIdField = dialect.getNormalizedFieldName(userPrefix, "id" );
		final String userLoginField = dialect.getNormalizedFieldName( userPrefix, "login" );

		// Whether two logins count as equal is decided by the dialect's string comparison
		// expression, not by Java.
		String loginFieldsEquivalentCondition = dialect.getStringComparisonExpression( "u1."+userLoginField, "=", "u2."+userLoginField );

		// Self-join placeholders: {0} is the table, {1} the id field, {2} the login field and {3}
		// the equivalence condition. u1.id < u2.id yields each pair once, with the lower id as the
		// kept user. Logins shared by ids 3, 7 and 9 give pairs (3,7), (3,9) and (7,9).
		final String locateIdsQuery = Strings.substitute(
			"SELECT u1.{1} good, u2.{1} bad, u1.{2} goodlogin, u2.{2} badlogin FROM {0} u1, {0} u2 " +
			"WHERE {3} AND u1.{1} < u2.{1} ORDER BY u1.{1} ASC",
			new String[]{userTable, userIdField, userLoginField, loginFieldsEquivalentCondition} );

		ResultSetQueryResultIterator queryResults = null;
		try
		{
			final HashSet<Integer> updatedIds = new HashSet<Integer>(30);
			// The dialect's maximum limit is used so that no matching pair is cut off by the row
			// cap.
			queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), locateIdsQuery);
			for( Object[] result = queryResults.read(); result!=null; result = queryResults.read())
			{
				final Integer good = ((Number)result[0]).intValue();
				final Integer bad = ((Number)result[1]).intValue();
				final String goodLogin = (String)result[2];
				final String badLogin = (String)result[3];

				// Each bad id is merged only once, into the first good id read for it. Because
				// rows are ordered by ascending good id, 7 and 9 both go to 3, and the later (7,9)
				// row is skipped.
				if (!updatedIds.contains(bad)) {
					updateUserIdForeignKeys(dialect, bad, good);
					runner.registerDiagnosticCompletion("user_login_case_data", IDiagnosticRunner.Result.SUCCESS,
							"Applied data for user '" + badLogin + "' (" + bad + ") to user '" + goodLogin + "' ("+good+").");
					updatedIds.add(bad);
				}
			}

			log.info("Removing user accounts that contained duplicate logins: " + Strings.getDebugString(updatedIds));

			// Users are deleted only after every pair has been read and merged, and only ids that
			// were merged are deleted.
			for (Integer updatedId : updatedIds) {
				final String deleteUserQuery =
						Strings.substitute(
								"DELETE FROM {0} WHERE {1}={2}",
								new String[] {userTable, userIdField, dialect.getIntegerConstant(updatedId)}
						);
				executeQueryIgnoreResult(connection.getConnection(), deleteUserQuery);
				runner.registerDiagnosticCompletion("user_login_case_cleanup", IDiagnosticRunner.Result.SUCCESS,
							"Removed duplicate user ("+updatedId+")");
			}
		}
		finally
		{
			// Closing happens in finally, so the result iterator is released even when a merge or
			// a report throws.
			if( queryResults != null )
				queryResults.close();
		}
	}
}
