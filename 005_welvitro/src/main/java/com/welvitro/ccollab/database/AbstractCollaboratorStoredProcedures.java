package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for the database-specific stored procedures. It holds the connection and the engine set
 * through setEngine, and it provides schema checks, data repair and activity reporting.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    private static final Log log = LogFactory.getLog( AbstractCollaboratorStoredProcedures.class );
    /**
     * Used as the row limit for the duplicate membership queries in fixDatabaseData.
     */
    public static final int MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER = 10000;

    protected DatabaseConnection connection;
    protected Engine engine;
    QueryCollaboratorStoredProcedures storedProcsByQueryInterface;
    private static final int BUFFER_LENGTH = 100;
    private static final int BIG_BUFFER_LENGTH = 4096;

    protected AbstractCollaboratorStoredProcedures(DatabaseConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Constructs the text "(CONSTANT1, CONSTANT2,CONSTANT3)" for use in WHERE IN SQL
     * constructs, comparing to the "code" field of "comment".
     * @param dialect SQL dialect to use
     * @return the IN clause
     */
    @SuppressWarnings("nls")
    public static String getInClauseForCommentsCountingForMetrics( IDatabaseDialect dialect )
    {
        StringBuilder sql = new StringBuilder(300);
        int counter = 0;

        for ( CommentType type : CommentType.values() )
            if ( type.isCountedInMetricsSummary() )
            {
                // The first counted type opens the parenthesis and each later one adds a comma.
                // Two counted codes X and Y give "(X,Y)", each quoted by the dialect.
                sql.append( counter++ > 0 ? ',' : '(' );
                sql.append( dialect.getStringConstant(type.getCode()) );
            }

        // The closing parenthesis is always added, so when no comment type is counted in metrics
        // the result is just ")".
        sql.append( ')' );

        return sql.toString();
    }

    /**
     * Sets the engine to use for interpretting the data.
     * @param engine the engine to use
     */
    @SuppressWarnings("nls")
    public void setEngine( Engine engine, IEngineImplementationDataStore dataStore )
    {
        this.engine = engine;
        // The query-based helper is rebuilt each time, so it always uses the current engine and
        // data store.
        storedProcsByQueryInterface = new QueryCollaboratorStoredProcedures( engine, dataStore );
    }

    /**
     * @return the database dialect for stored procs to use
     */
    public IDatabaseDialect getDatabaseDialect()
    {
        return connection.getDialect();
    }

    /**
     * Performs a report based on the passed query.
     * @param maxResults the maximum number of rows to include in the result stream; all rows above this limit are ignored
     * @param sql the SQL query to use
     * @return the result stream containing the results of the query.  This object should be closed when the caller
     *  finishes working with it.
     */
    @SuppressWarnings("nls")
    public IQueryResultStream queryDynamicReport( int maxResults, String sql )
    {
        // Rows beyond maxResults are dropped by executeQuery. The caller must close the returned
        // stream.
        return executeQuery( connection.getConnection(), maxResults, sql );
    }

    /*
     ! Database Integrity Checking
     */

    /**
     * Checks the schema for incorrect or missing tables and fields.
     * @param runner the place to report the results
     */
    public void checkDatabaseSchema( IDiagnosticRunner runner )
    {
        IDatabaseDialect dialect = connection.getDialect();

        //
        //  (1) Count tables, checking for excess or missing ones

        // Read in the tables in the database.
        String[] actualTableNames;
        try {
            // A SQLException from listing tables stops the whole check, rethrown as
            // CollaboratorDatabaseException.
            actualTableNames = dialect.getTables(connection).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        } catch (SQLException e) {
            throw new CollaboratorDatabaseException(e);
        }

        Class<? extends DataObjectBase<?,?>>[] dataClasses = Engine.getAllDataClasses();
        String[] expectedTableNames = new String[dataClasses.length];
        for( int i = 0; i < dataClasses.length; i++ )
            expectedTableNames[i] = dialect.getNormalizedTableName( getTableName(dataClasses[i]) );

        // Both lists are sorted so the sequence diff works as a set difference. Unsorted input
        // would also report tables that only sit in a different order.
        Arrays.sort( actualTableNames );
        Arrays.sort( expectedTableNames );

        // Now create some lists to navigate the differences.
        Diff[] tableDiffs = DiffUtils.computeDifferences( actualTableNames, expectedTableNames );

        List<String> extraTables   = new ArrayList<>( actualTableNames.length );
        List<String> missingTables = new ArrayList<>( expectedTableNames.length );
        // In each diff, the "prev" run comes from the actual names, so those tables are extra. The
        // "curr" run comes from the expected names, so those tables are missing.
        for( Diff tableDiff : tableDiffs )
        {
            for( int i = 0; i < tableDiff.prevCount; i++ )
                extraTables.add( actualTableNames[i+tableDiff.prevStartIdx] );

            for( int i = 0; i < tableDiff.currCount; i++ )
                missingTables.add( expectedTableNames[i+tableDiff.currStartIdx] );
        }

 
        //
        // (2) Check the tables

        for( Class<? extends DataObjectBase<?,?>> dataClass : dataClasses )
        {
            // The name is normalized the same way as the entries in missingTables, so contains()
            // can match.
            final String tableName = dialect.getNormalizedTableName( getTableName(dataClass) );
            // A table missing from the database is reported once, and its column check is skipped.
            if( missingTables.contains(tableName) )
                runner.registerDiagnosticCompletion( "'" + tableName + "' Table", false, //$NON-NLS-1$ //$NON-NLS-2$
                        "The '" + tableName + "' table is missing from the database." ); //$NON-NLS-1$ //$NON-NLS-2$
            else
                checkDatabaseTableSchema( dataClass, runner );
        }


        //
        //  (3) Report on the number of extra tables

        String extraTablesMessage;
        if( !extraTables.isEmpty() )
        {
            extraTablesMessage = new StringBuilder( "The database has " ) //$NON-NLS-1$
                    .append( extraTables.size() ).append( " extra " ).append( extraTables.size() > 1 ? "tables" : "table" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .append( " (" ).append( Strings.joinHumanReadable( extraTables, null, false, null ) ) //$NON-NLS-1$
                    .append( ").").toString(); //$NON-NLS-1$
        }
        else
        {
            extraTablesMessage = "No extra tables found."; //$NON-NLS-1$
        }

        // This check passes only when the database has no table beyond the expected ones.
        runner.registerDiagnosticCompletion( "Extra Tables", extraTables.isEmpty(), extraTablesMessage ); //$NON-NLS-1$
    }

    private void checkDatabaseTableSchema( Class<? extends DataObjectBase<?,?>> dataClass, IDiagnosticRunner runner )
    {
        IDatabaseDialect dialect = connection.getDialect();

        final String tableName = getTableName(dataClass);
        final String normalizedTableName = dialect.getNormalizedTableName( tableName );
        final String normalizedTableNameForFields = dialect.getNormalizedTableNameForFields( tableName );

        String[] actualColumnNames = getColumnsInTable( connection.getConnection(), normalizedTableName );
        final DataFieldInfo[] expectedColumns = Engine.getFields(dataClass);
        // Both sides are lowercased before sorting, so the columns compare without regard to case
        // and both arrays sort in the same order.
        for( int i = 0; i < actualColumnNames.length; i++ )
            actualColumnNames[i] = actualColumnNames[i].toLowerCase();
        String[] expectedColumnNames = new String[ expectedColumns.length ];
        for( int i = 0; i < expectedColumns.length; i++ )
            expectedColumnNames[i] = dialect.getNormalizedFieldName(normalizedTableNameForFields,expectedColumns[i].getName()).toLowerCase();

        Arrays.sort( actualColumnNames );
        Arrays.sort( expectedColumnNames );

        Diff[] columnDiffs = DiffUtils.computeDifferences( actualColumnNames, expectedColumnNames );
        // An empty diff means the table's columns match the expected fields exactly.
        if( columnDiffs.length > 0 )
        {
            List<String> extraColumns   = new ArrayList<>( actualColumnNames.length );
            List<String> missingColumns = new ArrayList<>( expectedColumnNames.length );
            for( Diff columnDiff : columnDiffs )
            {
                for( int i = 0; i < columnDiff.prevCount; i++ )
                    extraColumns.add( actualColumnNames[i+columnDiff.prevStartIdx] );

                for( int i = 0; i < columnDiff.currCount; i++ )
                    missingColumns.add( expectedColumnNames[i+columnDiff.currStartIdx] );
            }

            StringBuilder message = new StringBuilder( "The '" ).append( normalizedTableName ).append( "' table " ); //$NON-NLS-1$ //$NON-NLS-2$
            if( !missingColumns.isEmpty() )
            {
                message.append( "is missing " ).append( missingColumns.size() ).append( ' ' ); //$NON-NLS-1$
                message.append( missingColumns.size() > 1 ? "columns" : "column" ); //$NON-NLS-1$ //$NON-NLS-2$
                message.append( " (" ).append( Strings.joinHumanReadable( missingColumns, null, false, null ) ) //$NON-NLS-1$
                    .append( ')' );
                // " and " joins the two parts only when both missing and extra columns exist.
                if( !extraColumns.isEmpty() )
                    message.append( " and " ); //$NON-NLS-1$
            }
            if( !extraColumns.isEmpty() )
            {
                message.append( "has " ).append( extraColumns.size() ).append( " extra " ); //$NON-NLS-1$ //$NON-NLS-2$
                message.append( extraColumns.size() > 1 ? "columns" : "column" ); //$NON-NLS-1$ //$NON-NLS-2$
                message.append( " (" ).append( Strings.joinHumanReadable( extraColumns, null, false, null ) ) //$NON-NLS-1$
                    .append( ')' );
            }
            message.append( '.' );

            runner.registerDiagnosticCompletion( "'" + normalizedTableName + "' Table", false, message.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            runner.registerDiagnosticCompletion( "'" + normalizedTableName + "' Table", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "The '" + normalizedTableName + "' table has the expected columns." ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private String getTableName(Class<? extends DataObjectBase<?,?>> dataClass) {
        String tableName = dataClass.getName();
        tableName = StringUtils.substringAfterLast(tableName,".");
        // Precondition: the simple class name ends in "Data". The last four characters are always
        // dropped, e.g. "ReviewData" becomes "Review". A name shorter than four characters throws.
        tableName = tableName.substring(0,tableName.length()-"Data".length());
        return tableName;
    }


    @SuppressWarnings("nls")
    public void fixDatabaseData( IDiagnosticRunner runner )
    {
        Connection dbConn = connection.getConnection();
        IDatabaseDialect dialect = connection.getDialect();
        // The same constant is both the bound and the replacement value, so early dates end up
        // equal to the minimum.
        String sqlMinDate = dialect.getDateConstant( Engine.MIN_DATABASE_DATE );

        // Defense 1: Find and nix any dates that are earlier than the minimum database date.
        for( Class<? extends DataObjectBase<?,?>> clazz : Engine.getAllDataClasses() )
        {
            String sqlTableName = dialect.getNormalizedTableName( getTableName(clazz) );
            String sqlTableFieldName = dialect.getNormalizedTableNameForFields( getTableName(clazz) );

            for( DataFieldInfo field : Engine.getFields(clazz) )
            {
                if( Date.class.equals(field.getType()) )
                {
                    String sqlFieldName = dialect.getNormalizedFieldName( sqlTableFieldName, field.getName() );
                    // A negative count is reported as a query error. The check passes only when no
                    // row needed changing. Offending dates are raised to exactly the minimum date.
                    int nUpdates = executeQueryIgnoreResult( dbConn,
                        "UPDATE " + sqlTableName +" SET " + sqlFieldName + "="+ sqlMinDate + " WHERE " + sqlFieldName + "<" + sqlMinDate ); //$NON-NLS-1$ //$NON-NLS-2$
                    runner.registerDiagnosticCompletion( sqlFieldName + " early", //$NON-NLS-1$
                            nUpdates == 0,
                            nUpdates >= 0 ? nUpdates + " dates in " + sqlFieldName + " were earlier than the minimum date of " + sqlMinDate : "Database query error" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }
        }

        // Defense 2: Reset ridiculously large comment line numbers (>= 1 million) to zero.
        String sqlCommentTable = dialect.getNormalizedTableName( "comment" );
        String sqlCommentLineNumberField = dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields("comment"), "lineNumber" );
        String sqlZero = dialect.getIntegerConstant( 0 );
        String sqlMillion = dialect.getIntegerConstant( 1000000 );
        // Any line number of one million or more is set to zero.
        int nUpdates = executeQueryIgnoreResult( dbConn,
                "UPDATE " + sqlCommentTable +" SET " + sqlCommentLineNumberField + "="+ sqlZero + " WHERE " + sqlCommentLineNumberField + ">=" + sqlMillion ); //$NON-NLS-1$ //$NON-NLS-2$
        runner.registerDiagnosticCompletion( sqlCommentLineNumberField + " too large", //$NON-NLS-1$
                nUpdates == 0,
                nUpdates >= 0 ? nUpdates + " comments had invalid, large line number" : "Database query error" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // Defense 3a: Remove duplicate group -> group member relationship
        String sqlGroupGroupsTable = dialect.getNormalizedTableName( "groupgroups" );
        String sqlGroupGroupsTableForFields = dialect.getNormalizedTableNameForFields( "groupgroups" );
        String sqlIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "id" );
        String sqlParentIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "parentId" );
        String sqlChildIdField = dialect.getNormalizedFieldName( sqlGroupGroupsTableForFields, "childId" );

        // Each row is one (parent, child) pair that occurs more than once, along with its lowest
        // ID. At most MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER pairs are handled per run, and any
        // remaining pairs are left for a later run.
        List<Object[]> dups = QueryResultStreamUtils.resultsToList( executeQuery(
                dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
                "SELECT MIN(" + sqlIdField + "), " + sqlParentIdField + ", " + sqlChildIdField + " FROM " + sqlGroupGroupsTable + " GROUP BY " + sqlParentIdField + ", " + sqlChildIdField + " HAVING COUNT(*) > 1" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        int deletedDups = 0;
        // deletedDups totals the rows removed across all pairs, and the check passes only when it
        // stays zero.
        for( Object[] dup : dups )
        {
            // The values are read through Number because the driver decides which numeric type MIN
            // and the ID columns come back as.
            int minId     = ((Number) dup[0]).intValue();
            int parentId  = ((Number) dup[1]).intValue();
            int childId   = ((Number) dup[2]).intValue();

            // Deletes every row of the pair except the one with the lowest ID, so exactly one
            // relationship survives.
            deletedDups += executeQueryIgnoreResult( dbConn,
                    "DELETE FROM " + sqlGroupGroupsTable + " WHERE " + sqlIdField + " <> " + dialect.getIntegerConstant(minId) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " + sqlParentIdField + " = " + dialect.getIntegerConstant( parentId ) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " +  sqlChildIdField + " = " + dialect.getIntegerConstant( childId ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        runner.registerDiagnosticCompletion( "Duplicate Group -> Group member records", //$NON-NLS-1$
                deletedDups == 0,
                "Deleted " + deletedDups + " duplicate records" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Defense 3b: Remove duplicate group -> user member relationship
        String sqlGroupUsersTable = dialect.getNormalizedTableName( "groupusers" );
        String sqlGroupUsersTableForFields = dialect.getNormalizedTableNameForFields( "groupusers" );
        String sqlGroupUsersIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "id" );
        String sqlGroupIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "groupId" );
        String sqlUserIdField = dialect.getNormalizedFieldName( sqlGroupUsersTableForFields, "userId" );

        List<Object[]> groupUsersDups = QueryResultStreamUtils.resultsToList( executeQuery(
                dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
                "SELECT MIN(" + sqlGroupUsersIdField + "), " + sqlGroupIdField + ", " + sqlUserIdField + " FROM " + sqlGroupUsersTable + " GROUP BY " + sqlGroupIdField + ", " + sqlUserIdField + " HAVING COUNT(*) > 1" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        int deletedGroupUsers = 0;
        // Same approach as for group members: keep the lowest ID of each (group, user) pair.
        for( Object[] dup : groupUsersDups )
        {
            int minId      = ((Number) dup[0]).intValue();
            int groupId    = ((Number) dup[1]).intValue();
            int userId     = ((Number) dup[2]).intValue();

            deletedGroupUsers += executeQueryIgnoreResult( dbConn,
                    "DELETE FROM " + sqlGroupUsersTable + " WHERE " + sqlGroupUsersIdField + " <> " + dialect.getIntegerConstant(minId) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " + sqlGroupIdField + " = " + dialect.getIntegerConstant( groupId ) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " +  sqlUserIdField + " = " + dialect.getIntegerConstant( userId ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        runner.registerDiagnosticCompletion( "Duplicate Group -> User member records", //$NON-NLS-1$
                deletedGroupUsers == 0,
                "Deleted " + deletedGroupUsers + " duplicate records" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Defense 3c: Remove duplicate group -> admin member relationship
        String sqlGroupAdminsTable = dialect.getNormalizedTableName( "groupadmins" );
        String sqlGroupAdminsTableForFields = dialect.getNormalizedTableNameForFields( "groupadmins" );
        String sqlGroupAdminsIdField = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "id" );
        String sqlGroupIdField1 = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "groupId" );
        String sqlAdminUserIdField = dialect.getNormalizedFieldName( sqlGroupAdminsTableForFields, "adminUserId" );

        List<Object[]> groupAdminsDups = QueryResultStreamUtils.resultsToList( executeQuery(
                dbConn, MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER,
                "SELECT MIN(" + sqlGroupAdminsIdField + "), " + sqlGroupIdField1 + ", " + sqlAdminUserIdField + " FROM " + sqlGroupAdminsTable + " GROUP BY " + sqlGroupIdField1 + ", " + sqlAdminUserIdField + " HAVING COUNT(*) > 1" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        int deletedGroupAdmins = 0;
        // Same approach again: keep the lowest ID of each (group, admin user) pair.
        for( Object[] dup : groupAdminsDups )
        {
            int minId      = ((Number) dup[0]).intValue();
            int groupId    = ((Number) dup[1]).intValue();
            int adminUserId     = ((Number) dup[2]).intValue();

            deletedGroupAdmins += executeQueryIgnoreResult( dbConn,
                    "DELETE FROM " + sqlGroupAdminsTable + " WHERE " + sqlGroupAdminsIdField + " <> " + dialect.getIntegerConstant(minId) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " + sqlGroupIdField1 + " = " + dialect.getIntegerConstant( groupId ) + //$NON-NLS-1$ //$NON-NLS-2$
                    " AND " +  sqlAdminUserIdField + " = " + dialect.getIntegerConstant( adminUserId ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        runner.registerDiagnosticCompletion( "Duplicate Group -> Group Admin member records", //$NON-NLS-1$
                deletedGroupAdmins == 0,
                "Deleted " + deletedGroupAdmins + " duplicate records" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Looks for user accounts that have duplicate logins (differing only by case).
     * It keeps only the user with the lowest user ID, and at least logs where the objects were moved to.
     * @param runner the place to log the progress
     */
    public void fixUserLoginsDifferingByCase( IDiagnosticRunner runner )
    {
        IDatabaseDialect dialect = getDatabaseDialect();
        String userTable = dialect.getNormalizedTableName( "user" ); //$NON-NLS-1$
        String userPrefix = dialect.getNormalizedTableNameForFields( "user" ); //$NON-NLS-1$
        String userIdField = dialect.getNormalizedFieldName( userPrefix, "id" ); //$NON-NLS-1$
        String userLoginField = dialect.getNormalizedFieldName( userPrefix, "login" ); //$NON-NLS-1$
        String loginFieldsEquivalentCondition = dialect.getStringComparisonExpression( "u1." + userLoginField, "=", "u2." + userLoginField ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Pairs every user with each higher-ID user whose login compares equal under the dialect's
        // string comparison, so whether logins that differ only by case match depends on that
        // expression. The u1 < u2 condition yields each pair once, always with the lower ID as
        // "good". Ordering by the good ID means three users 1, 2 and 3 with the same login give
        // rows (1,2), (1,3), (2,3): users 2 and 3 are merged into 1, and the (2,3) row is skipped
        // because 3 was already handled.
        String locateIdsQuery =  Strings.substitute(
            "SELECT u1.{1} good, u2.{1} bad, u1.{2} goodlogin, u2.{2} badlogin FROM {0} u1, {0} u2 WHERE {3} AND u1.{1} < u2.{1} ORDER BY u1.{1} ASC", //$NON-NLS-1$
            new String[] {
                userTable, userIdField, userLoginField, loginFieldsEquivalentCondition
            });

        ResultSetQueryResultIterator queryResults = null;
        try {
            // Perform the queries to find users to process.
            HashSet<Integer> updatedIds = new HashSet<>( 30 );
            // The dialect's maximum limit is used so that no duplicate pairs are cut off.
            queryResults = executeQuery( connection.getConnection(), dialect.getMaximumLimit(), locateIdsQuery );

            Object[] result = queryResults.read();
            while( result != null )
            {
                // The query returns the good ID, bad ID, good login and bad login in that order.
                Integer good = ((Number) result[0]).intValue();
                Integer bad = ((Number) result[1]).intValue();
                String goodLogin = (String) result[2];
                String badLogin = (String) result[3];

                // The first time that we see some duplicate-login user IDs, fix foreign keys.
                // Each row pairs a lower user ID with a higher one, so the higher user's foreign key rows
                // are moved to point to the lower user ID instead.
                if( !updatedIds.contains( bad ) )
                {
                    updateUserIdForeignKeys( dialect, bad, good );
                    runner.registerDiagnosticCompletion( "user_login_case_data", //$NON-NLS-1$
                            true, "Applied data for user '" + badLogin + //$NON-NLS-1$
                            "' (" + bad + ") to user '" + goodLogin + //$NON-NLS-1$ //$NON-NLS-2$
                            "' (" + good + ")."); //$NON-NLS-1$ //$NON-NLS-2$

                    updatedIds.add( bad );
                }

                result = queryResults.read();
            }

            // The last thing to do is delete all of the users with the higher user IDs.
            log.info( "Removing user accounts that contained duplicate logins: " + Strings.getDebugString(updatedIds) ); //$NON-NLS-1$
            // Deletion waits until every row has been read and every foreign key moved, so no user
            // is removed while rows still point at it.
            for( Integer updatedId : updatedIds )
            {
                String deleteUserQuery =
                    Strings.substitute( "DELETE FROM {0} WHERE {1}={2}", //$NON-NLS-1$
                                       new String[] {
                                            userTable, userIdField, dialect.getIntegerConstant(updatedId)
                                        });
                executeQueryIgnoreResult( connection.getConnection(), deleteUserQuery );
                runner.registerDiagnosticCompletion( "user_login_case_cleanup", //$NON-NLS-1$
                        true, "Removed duplicate user (" + updatedId + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            if (queryResults != null)
                queryResults.close();
        }
    }

    /**
     * Query the total duration in seconds of matching activities.  All date comparisons are
     * exclusive, meaning that items matching the start and end dates exactly will not be included.
     * @param startDate optional start date, or null
     * @param endDate optional end date, or null
     * @param activityCode the code of the activity to return in the query, or null for all
     * @return the results, or 0
     */
    public Long queryActivityTotalDuration( Date startDate, Date endDate, Character activityCode )
    {
        IDatabaseDialect dialect = connection.getDialect();

        String reviewTable = dialect.getNormalizedTableName( "review" );
        String activityTable = dialect.getNormalizedTableName( "activity" );

        StringBuilder query = new StringBuilder( BUFFER_LENGTH );
        query.append( "SELECT " ).append( dialect.getSqlSumFunction("a.activity_durationsecs") ).append( ' ' ); //$NON-NLS-1$
        query.append( "FROM " + activityTable + " a " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The creation date is on the review table, so the review join is needed only when a date
        // bound is given.
        boolean usesReview = (startDate != null || endDate != null);
        if( usesReview )
            query.append( ", " + reviewTable + " r " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        query.append( "WHERE" ); //$NON-NLS-1$
        // With no date bounds and no activity code there are no conditions, so a constant-true
        // expression keeps the WHERE clause valid.
        if( !usesReview && activityCode == null )
            query.append( dialect.getSqlConstantTrue() );
        else
        {
            if( usesReview )
                query.append( "  r.review_id = a.activity_reviewid" ); //$NON-NLS-1$

            // Add restrictions on the dates only if they were specified.
            if( startDate != null )
                query.append( " AND r.review_creationdate > " ).append( dialect.getDatetimeConstant(startDate) ); //$NON-NLS-1$ //$NON-NLS-2$

            if( endDate != null )
                query.append( " AND r.review_creationdate < " ).append( dialect.getDatetimeConstant(endDate) ); //$NON-NLS-1$ //$NON-NLS-2$

            // Add an optional activity code.
            if( activityCode != null )
            {
                // An AND is needed only after the join condition. Without dates, the activity code
                // is the first condition.
                if( usesReview )
                    query.append( " AND " ); //$NON-NLS-1$
                query.append( " a.activity_code = " ).append( dialect.getStringConstant(activityCode.toString()) ); //$NON-NLS-1$
            }
        }

        // The type of the SUM result depends on the driver. Any Number is converted to long, and a
        // non-numeric result such as null gives 0.
        Object queryResult = executeQueryScalar( connection.getConnection(), query.toString(), 0L );
        if( queryResult instanceof Long )
            return (Long)queryResult;
        else if( queryResult instanceof Number )
            return ((Number)queryResult).longValue();
        else
            return 0L;
    }
}
