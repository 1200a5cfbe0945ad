package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.ReviewChecklistEvent;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.VersionLocatableDataObjectBase;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import java.io.InputStream;
import com.welvitro.ccollab.datamodel.SpreadsheetCell;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.GitHubReviewRelation;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.RemoteUserMapping;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.JiraAssignment;
import java.util.Properties;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.ChecklistItem;import com.welvitro.ccollab.datamodel.CommentType;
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
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import com.welvitro.ccollab.datamodel.LicenseCountReached;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collections.Pair;
import com.welvitro.database.DialectTable;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.TypedInputStreamUtils;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import com.welvitro.util.PathUtils;
import java.util.Collections;
import org.apache.commons.lang.SystemUtils;
import com.welvitro.ccollab.datamodel.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.AppState;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.Todo;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.GroupAncestry;
import com.welvitro.ccollab.datamodel.GroupGroups;
import com.welvitro.ccollab.datamodel.GroupUsers;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.collections.Triplet;
import com.welvitro.util.Hashing;
import com.welvitro.collections.PathTree;
import com.welvitro.util.SmartBearUtils;
import java.util.Set;
import java.util.Stack;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.GroupAdmins;
import com.welvitro.ccollab.datamodel.LabeledLocation;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.MetaDataValue;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Version;
import java.sql.Statement;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.util.CompareUtils;

/**
 * Base for the database-specific stored procedures. It holds the connection and the engine set
 * through setEngine, and it provides schema checks, data repair and activity reporting.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    private static final Log log = LogFactory.getLog( AbstractCollaboratorStoredProcedures.class );
    /**
     * Used as the row limit for reading the items of one dropdown field, and for the duplicate
     * membership queries in fixDatabaseData.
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

    /**
     * Performs a report based on the passed query, with params bound to its "?" in order; a date
     * is bound as its UTC time of day, as the dialect's date constants are written.
     */
    public IQueryResultStream queryDynamicReport( int maxResults, String sql, List<Object> params )
    {
        IDatabaseDialect dialect = connection.getDialect();
        java.sql.PreparedStatement statement = null;
        try {
            statement = connection.getConnection().prepareStatement( sql );
            dialect.setMaxRows( statement, sql, Math.min( dialect.getMaximumLimit(), maxResults ) );
            for( int i = 0; i < params.size(); i++ ) {
                if( params.get( i ) instanceof Date ) {
                    statement.setTimestamp( i + 1, java.sql.Timestamp.valueOf( java.time.LocalDateTime.ofInstant(
                            ((Date) params.get( i )).toInstant(), UtcDateUtils.UTC_TIMEZONE.toZoneId() ) ) );
                } else {
                    statement.setObject( i + 1, params.get( i ) );
                }
            }
            return new ResultSetQueryResultIterator( statement.executeQuery(), dialect );
        } catch( SQLException sqle ) {
            connection.logSqlError( sqle, sql, null );
            if( statement != null ) {
                try { statement.close(); } catch( SQLException e ) { log.warn( "Exception closing statement.", e ); }
            }
            throw new CollaboratorDatabaseException( "Exception occurred executing query:\n" + sql, sqle );
        }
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
                runner.registerDiagnosticCompletion( "'" + tableName + "' Table", IDiagnosticRunner.Result.FAILURE, //$NON-NLS-1$ //$NON-NLS-2$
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
        runner.registerDiagnosticCompletion( "Extra Tables", extraTables.isEmpty() ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE, extraTablesMessage ); //$NON-NLS-1$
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

            runner.registerDiagnosticCompletion( "'" + normalizedTableName + "' Table", IDiagnosticRunner.Result.FAILURE, message.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            runner.registerDiagnosticCompletion( "'" + normalizedTableName + "' Table", IDiagnosticRunner.Result.SUCCESS, //$NON-NLS-1$ //$NON-NLS-2$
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
                            nUpdates == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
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
                nUpdates == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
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
                deletedDups == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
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
                deletedGroupUsers == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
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
                deletedGroupAdmins == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.FAILURE,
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
                            IDiagnosticRunner.Result.SUCCESS, "Applied data for user '" + badLogin + //$NON-NLS-1$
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
                        IDiagnosticRunner.Result.SUCCESS, "Removed duplicate user (" + updatedId + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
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

        query.append( "WHERE " ); //$NON-NLS-1$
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

  @Override
  public IQueryResultStream queryAssignmentsRecent(int maxReturnValues, int creatorId, ReviewTemplate template,
                                                   GroupDescription group) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableAssignment = dialect.getNormalizedTableName("assignment");
    String tableUser = dialect.getNormalizedTableName("user");

    // The cutoff is computed in long. 60*24*60*60 = 5,184,000 still fits an int, and *1000L gives
    // 5,184,000,000 ms, which is past the int range.
    String selectMax = dialect.getSqlMaxFunction("r.review_creationdate");
    // Only reviews created within the last 60 days.
    Date cutoffTime = UtcDateUtils.UTC(System.currentTimeMillis() - (60 * 24 * 60 * 60 * 1000L));

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT DISTINCT a.assignment_roleid, a.assignment_userid, " + selectMax + " lastdate ");
    query.append("FROM " + tableAssignment + " a, " + tableReview + " r, " + tableUser + " u ");
    // Every condition below ends with " AND" except the final user_active test. An optional clause
    // added anywhere must keep its trailing AND.
    query.append("WHERE");

    // Phase is not phase 1.
    query.append("  r.review_phaseid <> ").append(dialect.getIntegerConstant(1)).append(" AND");

    // Assignment is for that review, and that review was created in the correct timeframe.
    query.append("  a.assignment_reviewid = r.review_id AND");
    query.append("  r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
    query.append("  r.review_creationdate >= ").append(dialect.getDateConstant(cutoffTime)).append(" AND");

    // Template and group filters are optional, and null leaves them out.
    if (template != null) {
      // Review uses the correct template.
      query.append("  r.review_customfieldtemplateid = ")
        .append(dialect.getIntegerConstant(template.getId())).append(" AND");
    }

    if (group != null) {
      // Review belongs to the correct group.
      query.append("  r.review_groupid = ").append(dialect.getIntegerConstant(group.getId())).append(" AND");
    }

    // Role modulo 4 is not 2, the reviewer is not the creator, and the reviewer is still active.
    query.append("  ( " + dialect.getModuloFunction("a.assignment_roleid", "4") + " ) <> ")
      .append(dialect.getIntegerConstant(2)).append(" AND");
    query.append("  a.assignment_userid <> ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
    query.append("  a.assignment_userid = u.user_id AND");
    query.append("  u.user_active = 'Y' ");

    // Group rows by role, then user, get the max record.
    query.append("GROUP BY a.assignment_roleid, a.assignment_userid ");

    // Order by time descending so the most recent ones come first.
    query.append("ORDER BY lastdate DESC, a.assignment_roleid, a.assignment_userid");

    return executeQuery(connection.getConnection(), maxReturnValues, query.toString());
  }

  public IQueryResultStream queryAssignments(int maxReturnValues, Integer reviewPhaseId, Integer userId,
                                             AssignmentState actionCode, boolean excludeObserver,
                                             Date noCommentsSince, Date noNotificationsSince,
                                             boolean orderAscending) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableAssignment = dialect.getNormalizedTableName("assignment");
    String tableRole = dialect.getNormalizedTableName("role");
    String tableComment = dialect.getNormalizedTableName("comment");
    String tableNotification = dialect.getNormalizedTableName("notification");

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT a.assignment_id ");
    query.append("FROM " + tableAssignment + " a, " + tableReview + " r ");

    // The role table is joined only when excludeObserver is set, and the rl conditions below are
    // added under the same flag. Keep both in step, or rl is undefined in the query.
    if (excludeObserver) {
      // Join the role table, which we use to find completing reviewers.
      query.append(", ").append(tableRole).append(" rl");
    }

    query.append(" WHERE");

    // Join the tables.
    query.append(" r.review_id = a.assignment_reviewid");

    // Add all the conditions that were passed in.
    if (reviewPhaseId != null) {
      query.append(" AND r.review_phaseid = ").append(dialect.getIntegerConstant(reviewPhaseId));
    }
    // The action code goes into the SQL as a single-character quoted literal.
    if (actionCode != null) {
      query.append(" AND a.assignment_actioncode = '" + actionCode.charValue() + "'");
    }
    if (userId != null) {
      query.append(" AND a.assignment_userid = ").append(dialect.getIntegerConstant(userId));
    }

    if (excludeObserver) {
      // Role table joined to the assignment table keeps only roles that complete reviews.
      query.append(" AND a.assignment_roleid = rl.role_id");
      query.append(" AND rl.role_completingReviews = ").append(dialect.getStringConstant("C"));
    }

    if (noCommentsSince != null) {
      // Add a subquery to get the latest comment from that user on that review.
      StringBuilder dateSubQuery = new StringBuilder(BUFFER_LENGTH);
      dateSubQuery.append(" ( SELECT MAX(comment_createdon) FROM ").append(tableComment).append(" WHERE ")
        .append("     comment_reviewid = a.assignment_reviewid ")
        .append(" AND comment_userid = a.assignment_userid )");

      // The NULL-value function substitutes the Unix epoch when the user has no comment on the
      // review. A user who never commented therefore passes the filter for any noCommentsSince
      // after the epoch. Without it, MAX over no rows is NULL, the comparison is not true, and the
      // row would drop out.
      query.append(" AND ").append(dialect.getDateConstant(noCommentsSince)).append(" > ")
        .append(dialect.getSqlNullValueFunction(dateSubQuery.toString(),
          dialect.getDatetimeConstant(UtcDateUtils.UNIX_DATE_EPOCH)));
    }

    if (noNotificationsSince != null) {
      // Add a subquery to get the latest notification for that user on that review.
      StringBuilder dateSubQuery = new StringBuilder(BUFFER_LENGTH);
      dateSubQuery.append(" ( SELECT MAX(notification_createdon) FROM ").append(tableNotification).append(" WHERE ")
        .append("     notification_reviewid = a.assignment_reviewid ")
        .append(" AND notification_userid = a.assignment_userid )");

      // Same epoch fallback as the comment filter: a user with no notification on the review
      // counts as not notified since noNotificationsSince, for any date after the epoch.
      query.append(" AND ").append(dialect.getDateConstant(noNotificationsSince)).append(" > ")
        .append(dialect.getSqlNullValueFunction(dateSubQuery.toString(),
          dialect.getDatetimeConstant(UtcDateUtils.UNIX_DATE_EPOCH)));
    }

    // Add the ordering.
    query.append(" ORDER BY r.review_id ");
    if (orderAscending) {
      query.append("ASC");
    } else {
      query.append("DESC");
    }

    return executeQuery(connection.getConnection(), maxReturnValues, query.toString());
  }

  /**
   * Appends the FROM and WHERE parts of a review search, and the caller supplies the SELECT and
   * anything after. A null argument adds no condition. The changelist join can give one row per
   * changelist of a review, so callers select DISTINCT review ids.
   */
  private StringBuilder appendReviewFilter(StringBuilder query, String title, String changeList, Integer scmId,
                                           Integer creatorId, Integer phaseId, Integer groupId) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableJoinReviewChangeList = dialect.getNormalizedTableName("joinreviewchangelist");
    String fieldJoinReviewChangeList = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
    String tableChangeList = dialect.getNormalizedTableName("changelist");
    String tableScm = dialect.getNormalizedTableName("scm");
    String fieldScm = dialect.getNormalizedTableNameForFields("scm");
    String tableScmConfig = dialect.getNormalizedTableName("scmconfig");
    String fieldScmConfig = dialect.getNormalizedTableNameForFields("scmconfig");

    query.append("FROM " + tableReview + " r ");

    // The scm filter reaches the scm tables through the changelist, so scmId alone also brings in
    // the changelist and join tables.
    if (changeList != null || scmId != null) {
      query.append(", ").append(tableChangeList).append(" c, ").append(tableJoinReviewChangeList).append(" j ");
    }

    if (scmId != null) {
      query.append(", ").append(tableScm).append(" s, ").append(tableScmConfig).append(" sc ");
    }

    query.append("WHERE ");

    // Records whether a condition has already been written, so each later filter prefixes " AND "
    // only when one is needed.
    boolean requiresAnd = false;

    if (changeList != null || scmId != null) {
      query.append("r.review_id = j.").append(fieldJoinReviewChangeList).append("_reviewid").append(" AND ");
      query.append("c.changelist_id = j.").append(fieldJoinReviewChangeList).append("_changelistid");
      requiresAnd = true;
    }

    if (title != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(dialect.getStringComparisonExpression(" r.review_title", "=", dialect.getStringConstant(title)));
      requiresAnd = true;
    }

    if (creatorId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId));
      requiresAnd = true;
    }

    if (phaseId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_phaseid = ").append(dialect.getIntegerConstant(phaseId));
      requiresAnd = true;
    }

    if (groupId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_groupid = ").append(dialect.getIntegerConstant(groupId));
      requiresAnd = true;
    }

    if (changeList != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(dialect.getStringComparisonExpression(" c.changelist_scmidentifier", "=", dialect.getStringConstant(changeList)));
      requiresAnd = true;
    }

    if (scmId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append("c.changelist_scmid = s.").append(fieldScm).append("_id").append(" AND ");
      query.append("s.").append(fieldScm).append("_scmconfigid = sc.").append(fieldScmConfig).append("_id AND ");
      query.append("sc.").append(fieldScmConfig).append("_id = ").append(dialect.getIntegerConstant(scmId));
      requiresAnd = true;
    }

    return query;
  }

  @Override
  public IQueryResultStream queryReviews(int maxRecords, String fullTitle, String changeListNo, Integer scmId,
                                         Integer creatorId, Integer phaseId, Integer groupId) {

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT DISTINCT r.review_id ");
    appendReviewFilter(query, fullTitle, changeListNo, scmId, creatorId, phaseId, groupId);
    query.append(" ORDER BY r.review_id ASC");

    return executeQuery(connection.getConnection(), maxRecords, query.toString());
  }

  @Override
  public int countReviews(String fullTitle, String changeListNo, Integer scmId,
                          Integer creatorId, Integer phaseId, Integer groupId) {
    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    // Counts with the same filter as queryReviews, so the count matches the ids that query
    // returns.
    query.append("SELECT COUNT(DISTINCT r.review_id) ");
    appendReviewFilter(query, fullTitle, changeListNo, scmId, creatorId, phaseId, groupId);

    return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), -1)).intValue();
  }

  @Override
  public IQueryResultStream queryReviews(int maxRecords, Date startDate, Date endDate, String creatorMatch) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableUser = dialect.getNormalizedTableName("user");

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT DISTINCT r.review_id ");
    query.append("FROM " + tableReview + " r, " + tableUser + " u ");
    query.append("WHERE");

    // Review creator matches.
    query.append("  r.review_creatorid = u.user_id");
    // A null or blank creatorMatch adds no creator filter. Otherwise the text may match either the
    // user's name or login.
    if (!StringUtils.isBlank(creatorMatch)) {
      query.append(" AND ( ").append(dialect.getSqlContainsString("u.user_name", creatorMatch));
      query.append("    OR ").append(dialect.getSqlContainsString("u.user_login", creatorMatch)).append(" )");
    }

    // Both date bounds are optional and inclusive.
    if (startDate != null) {
      // Review created after the start date.
      query.append(" AND r.review_creationdate >= ").append(dialect.getDatetimeConstant(startDate));
    }

    if (endDate != null) {
      // Review created before end date.
      query.append(" AND r.review_creationdate <= ").append(dialect.getDatetimeConstant(endDate));
    }

    query.append(" ORDER BY r.review_id DESC");

    return executeQuery(connection.getConnection(), maxRecords, query.toString());
  }

  @Override
  public Integer queryLargestReviewId() {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT ").append(dialect.getSqlMaxFunction("r.review_id"));
    query.append("FROM " + tableReview + " r");

    Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0);

    // MAX over no reviews gives a NULL row
    return ObjectUtils.defaultIfNull(dialect.convertSqlToInteger(queryResult), 0);
  }

  public IQueryResultStream queryActiveUsers(int maxRecords, boolean bAccountOnly, Date recorderLastActive, boolean bCountLoggedIn) {
    return storedProcsByQueryInterface.queryActiveUsers(maxRecords, bAccountOnly, recorderLastActive, bCountLoggedIn);
  }

  @Override
  public String querySystemGlobalString(String title) {
    return storedProcsByQueryInterface.querySystemGlobalString(title);
  }

  @Override
  public String querySystemGlobalStringBig(String title) {
    return storedProcsByQueryInterface.querySystemGlobalStringBig(title);
  }

  @Override
  public IQueryResultStream queryAssignableUsersLike(int maxResults, String likeStr, String adminLogin,
                                                     Integer groupId) {
    // groupId is unboxed here, so null throws NullPointerException. Zero or negative means no
    // group filtering.
    boolean filterByUserGroup = groupId > 0;

    IDatabaseDialect dialect = connection.getDialect();

    String tableUser = dialect.getNormalizedTableName("user");
    String fieldUser = dialect.getNormalizedTableNameForFields("user");
    String tableGroupUsers = dialect.getNormalizedTableName("groupUsers");
    String fieldGroupUsers = dialect.getNormalizedTableNameForFields("groupUsers");
    String tableGroupAncestry = dialect.getNormalizedTableName("groupAncestry");
    String fieldGroupAncestry = dialect.getNormalizedTableNameForFields("groupAncestry");

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT u.").append(fieldUser).append("_id id, ");
    query.append("u." + fieldUser + "_login login, ");
    query.append("u." + fieldUser + "_name displayname ");
    query.append("FROM ").append(tableUser).append(" u ");

    // Through the ancestry table, users in any group whose ancestor is groupId are matched, not
    // only direct members of that group.
    if (filterByUserGroup) {
      query.append(", ").append(tableGroupUsers).append(" gu, ").append(tableGroupAncestry).append(" ga ");
    }

    query.append("WHERE ( ");
    query.append(dialect.getSqlContainsString("u." + fieldUser + "_login", likeStr));
    query.append(" OR ");
    query.append(dialect.getSqlContainsString("u." + fieldUser + "_name", likeStr));
    query.append(" ) AND ");

    query.append(" u.").append(fieldUser).append("_active = ").append(dialect.getStringConstant('Y')).append(' ');

    // The given admin login is left out of the matches only when it is not blank.
    if (StringUtils.isNotBlank(adminLogin)) {
      query.append("AND ").append(dialect.getStringComparisonExpression("u." + fieldUser + "_login", "<>",
        dialect.getStringConstant(adminLogin)));
    }

    if (filterByUserGroup) {
      query.append(" AND u.").append(fieldUser).append("_id = gu.").append(fieldGroupUsers).append("_userid");
      query.append(" AND gu.").append(fieldGroupUsers).append("_groupid = ga.").append(fieldGroupAncestry).append("_descendantid");
      query.append(" AND ga.").append(fieldGroupAncestry).append("_ancestorid = ").append(dialect.getIntegerConstant(groupId));
    }

    // Sorts by the displayname alias from the select list.
    query.append(" ORDER BY displayname ASC");

    String queryString = query.toString();
    return executeQuery(connection.getConnection(), maxResults, queryString);
  }

  @Override
  public int queryDatabaseVersion() {
    IDatabaseDialect dialect = connection.getDialect();

    try {
      // SQL error logging is switched off because a missing table is an expected outcome here. The
      // finally block always sets it back to true, even if it was off before this call.
      connection.setLoggingSqlErrors(false);

      String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
      String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
      String tableMetaDataDescription = dialect.getNormalizedTableName("metadatadescription");
      String fieldMetaDataDescription = dialect.getNormalizedTableNameForFields("metadatadescription");

      String whereTitleIsDataVersion = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_title", "=",
        dialect.getStringConstant("data-version"));
      String whereCategoryIsSystem = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_category", "=",
        dialect.getStringConstant("System"));

      StringBuilder query = new StringBuilder(BUFFER_LENGTH);
      query.append("SELECT ").append(fieldMetaDataValueInteger).append("_value ");
      query.append("FROM ").append(tableMetaDataValueInteger).append(",").append(tableMetaDataDescription)
        .append(" WHERE ");
      query.append(whereTitleIsDataVersion).append(" AND ").append(whereCategoryIsSystem);
      query.append(" AND ").append(fieldMetaDataDescription).append("_id=").append(fieldMetaDataValueInteger)
        .append("_fieldid");

      return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), 0)).intValue();
    } catch (CollaboratorDatabaseException e) {
      if (e.getCause() != null) {
        // See if we weren't able to query because the table didn't exist, in which case we treat the database version as 0.
        int sqlIndex = ExceptionUtils.indexOfType(e, SQLException.class);
        // Only a missing-table error maps to version 0. ExceptionUtils finds the first
        // SQLException anywhere in the cause chain. Any other failure, or one with no cause, is
        // rethrown wrapped.
        if (sqlIndex >= 0 && dialect.isErrorTableDoesNotExist((SQLException)ExceptionUtils.getThrowables(e)[sqlIndex])) {
          return 0;
        }
      }

      throw new CollaboratorDatabaseException(e);
    } finally {
      connection.setLoggingSqlErrors(true);
    }
  }

  /**
   * Uses the same join and filters as queryDatabaseVersion, so keep the two in step. It returns
   * the value row's _id, not its _fieldid, and setDatabaseVersion uses that as the UPDATE key.
   */
  private int getDatabaseVersionMetaDataFieldId() {
    IDatabaseDialect dialect = connection.getDialect();

    String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
    String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
    String tableMetaDataDescription = dialect.getNormalizedTableName("metadatadescription");
    String fieldMetaDataDescription = dialect.getNormalizedTableNameForFields("metadatadescription");

    String whereTitleIsDataVersion = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_title", "=",
      dialect.getStringConstant("data-version"));
    String whereCategoryIsSystem = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_category", "=",
      dialect.getStringConstant("System"));

    StringBuilder query = new StringBuilder(BUFFER_LENGTH);
    query.append("SELECT ").append(fieldMetaDataValueInteger).append("_id ");
    query.append("FROM ").append(tableMetaDataValueInteger).append(",").append(tableMetaDataDescription)
      .append(" WHERE ");
    query.append(whereTitleIsDataVersion).append(" AND ").append(whereCategoryIsSystem);
    query.append(" AND ").append(fieldMetaDataDescription).append("_id=").append(fieldMetaDataValueInteger)
      .append("_fieldid");

    return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), 0)).intValue();
  }

  @Override
  public void setDatabaseVersion(int version) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
    String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");

    String constantVersion = dialect.getIntegerConstant(version);
    String constantFieldId = dialect.getIntegerConstant(getDatabaseVersionMetaDataFieldId());

    // Updates the existing version row only. This method never inserts one.
    String updateQuery =
      "UPDATE " + tableMetaDataValueInteger + " SET " + fieldMetaDataValueInteger + "_value=" + constantVersion +
        " WHERE " + fieldMetaDataValueInteger + "_id=" + constantFieldId;
    executeQueryIgnoreResult(connection.getConnection(), updateQuery);
  }


    @Override
    public void refreshViews()
    {
        IDatabaseDialect dialect = connection.getDialect();

        String sqlConstantAuthor = dialect.getStringConstant( "Author" );

        String sqlTableJoinReviewChangelist = dialect.getNormalizedTableName( "joinreviewchangelist" );
        String sqlTableComment = dialect.getNormalizedTableName( "comment" );
        String sqlTableAssignment = dialect.getNormalizedTableName( "assignment" );

        // Dropdown views are built from the current select-item layout, without ORDER BY.
        refreshDropdownView( "AdminDefectFields", "defect_custom_dropdowns" );
        refreshDropdownView( "AdminReviewFields", "review_custom_dropdowns" );
        refreshDropdownView( "AdminReviewParticipantFields", "participant_custom_dropdowns" );

        refreshViewMetaDataWithCompat( "defectcustom", dialect.getNormalizedTableName( "defect" ), dialect.getNormalizedTableNameForFields( "defect" ), new String[]{ "AdminDefectFields" }, true );
        refreshViewMetaDataWithCompat( "reviewcustom", dialect.getNormalizedTableName( "review" ), dialect.getNormalizedTableNameForFields( "review" ), new String[]{ "AdminReviewFields" }, true );
        refreshViewMetaDataWithCompat( "userprefs", dialect.getNormalizedTableName( "user" ), dialect.getNormalizedTableNameForFields( "user" ), new String[]{ "SystemUserPrefs" }, true );

        refreshParticipantValuesView( "participant_select_values", MetaDataDescription.Type.SELECTION );
        refreshParticipantValuesView( "participant_singleline_values", MetaDataDescription.Type.STRING );
        refreshParticipantValuesView( "participant_multiline_values", MetaDataDescription.Type.STRINGBIG );

        StringBuilder query = new StringBuilder( 300 );
        query.append( "SELECT a.activity_reviewid AS reviewid, " ).
                append( "a.activity_userid AS userid, " ).
                append( "s.assignment_roleid AS roleid, " ).
                append( " SUM( a.activity_durationsecs )/3600.0 AS person_hours " );
        query.append( "FROM " )
                .append( sqlTableAssignment )
                .append( " s LEFT OUTER JOIN activity a ON ( " )
                .append( "a.activity_reviewid = s.assignment_reviewid AND " )
                .append( "a.activity_userid = s.assignment_userid " )
                .append( ")" );
        // This filter tests a column of the outer-joined activity table. An assignment with no
        // activity row has a NULL code, so it is dropped along with rows whose code is F.
        query.append( " WHERE a.activity_code != " ).append( connection.getDialect().getStringConstant( "F" ) );
        query.append( " GROUP BY a.activity_reviewid, s.assignment_roleid, a.activity_userid" );
        recreateView( "review_activity", query.toString() );

        String reviewer_active = dialect.getStringConstant( Activity.CODE_REVIEW );
        String reviewer_passive = dialect.getStringConstant( Activity.CODE_PASSIVE );
        String author_activity = dialect.getStringConstant( Activity.CODE_AUTHOR );
        String author_fixing = dialect.getStringConstant( Activity.CODE_FIXING );

        StringBuilder query1 = new StringBuilder( 300 );
        // Adding each activity's duration to its start date gives its end time, so
        // last_activity_date is the latest end, not the latest start. Each CASE adds a row's
        // duration only to the bucket for its code and 0 elsewhere. reviewer_hours takes both
        // reviewer codes, so it equals active_reviewer_hours plus passive_reviewer_hours.
        Strings.build( query1, new Object[]{ "SELECT a.activity_reviewid AS review_id ",
                ", SUM( a.activity_durationsecs )/3600.0 AS total_person_hours ",
                ", MIN( a.activity_startdate ) AS first_activity_date ",
                ", MAX(",
                dialect.getSqlAddSeconds( "a.activity_startdate", "a.activity_durationsecs" ),
                ") AS last_activity_date ",

                ", SUM( CASE a.activity_code",
                " WHEN ", author_activity, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS author_hours ",
                ", SUM( CASE a.activity_code",
                " WHEN ", author_fixing, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS author_rework_hours ",

                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_active, " THEN a.activity_durationsecs",
                " WHEN ", reviewer_passive, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS reviewer_hours ",

                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_active, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS active_reviewer_hours ",
                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_passive, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS passive_reviewer_hours "

        } );
        query1.append( "FROM activity a " );
        query1.append( "GROUP BY a.activity_reviewid " );
        recreateView( "review_activity_summary", query1.toString() );

        StringBuilder query2 = new StringBuilder( 300 );
        String sqlMetricsComment = dialect.getSqlConditionalFunction( "c.comment_type IN " + getInClauseForCommentsCountingForMetrics( dialect ), "1", "0" );
        // Multiplying the two 0/1 flags acts as an AND. A comment counts here only when its type
        // counts for metrics and its writer's role system name is Author.
        String sqlAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction( "role.role_systemname", sqlConstantAuthor, "1", "0" );
        // This is the same AND with the role flag inverted: 0 for Author, 1 for any other role.
        String sqlNonAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction( "role.role_systemname", sqlConstantAuthor, "0", "1" );
        query2.append( "SELECT r.review_id AS review_id " ).
                append( ", SUM( " + sqlMetricsComment + " ) AS total_comments " ).
                append( ", SUM( " + sqlAuthorComment + " ) AS author_comments " ).
                append( ", SUM( " + sqlNonAuthorComment + " ) AS reviewer_comments " );

        // Starting from review and outer joining keeps a row for every review, including reviews
        // with no comments.
        query2.append( "FROM review r LEFT OUTER JOIN " + sqlTableComment + " c ON ( r.review_id = c.comment_reviewid ) " +
                        "LEFT OUTER JOIN assignment a ON ( c.comment_userid = a.assignment_userid AND c.comment_reviewid = a.assignment_reviewid ) " +
                        "LEFT OUTER JOIN role ON ( a.assignment_roleid = role.role_id ) " );
        query2.append( "GROUP BY r.review_id" );
        recreateView( "review_comment_summary", query2.toString() );

        StringBuilder query3 = new StringBuilder( 300 );
        query3.append( "SELECT r.review_id AS review_id " ).
                append( ", COUNT( d.defect_id ) AS total_defects " );
        // The outer join keeps reviews with no defects. COUNT skips the NULL defect_id, so those
        // reviews report 0.
        query3.append( "FROM review r LEFT OUTER JOIN defect d ON ( r.review_id = d.defect_reviewid ) " );
        query3.append( "GROUP BY r.review_id" );
        recreateView( "review_defect_summary", query3.toString() );

        StringBuilder query4 = new StringBuilder( 300 );
        query4.append( "SELECT r.review_id AS review_id, v.version_id " );
        query4.append( "FROM review r, " + sqlTableJoinReviewChangelist + " jrc, version v " );
        // The join table's columns are prefixed with its normalized table name, so that name is
        // used as the column prefix.
        query4.append( "WHERE r.review_id = jrc." + sqlTableJoinReviewChangelist + "_reviewid AND v.version_changelistid = jrc." + sqlTableJoinReviewChangelist + "_changelistid" );
        // review_version_summary below selects from this view, so it must be recreated first.
        recreateView( "review_version_list", query4.toString() );

        String u = dialect.getStringConstant( "U" );
        // Only versions whose change type is U add their line count to loc_uncontrolled; every
        // other version adds 0.
        String uncontrolledLines = dialect.getSqlConditionalFunction( "v.version_changetype", u, "fm.filemetrics_lines", dialect.getIntegerConstant( 0 ) );

        StringBuilder query5 = new StringBuilder( 300 );
        query5.append( "SELECT rv.review_id AS review_id " ).
                append( ", COUNT( rv.version_id ) AS total_versions" ).
                append( ", SUM( fm.filemetrics_lines ) AS total_loc" ).
                append( ", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed" ).
                append( ", SUM( fm.filemetrics_linesadded ) AS loc_added" ).
                append( ", SUM( fm.filemetrics_linesmodified ) AS loc_modified" ).
                append( ", SUM( fm.filemetrics_linesremoved ) AS loc_removed " ).
                append( ", SUM( " + uncontrolledLines + " ) AS loc_uncontrolled " );
        query5.append( "FROM review_version_list rv, filemetrics fm, version v " );
        query5.append( "WHERE rv.version_id = fm.filemetrics_versionid AND rv.version_id = v.version_id " );
        query5.append( "GROUP BY rv.review_id " );
        recreateView( "review_version_summary", query5.toString() );

        String sqlKLOC = "(v.loc_reviewed/1000.0)";
        // The conditional yields 0 when reviewer_hours is 0 instead of dividing by zero. Example:
        // 2500 lines reviewed in 2 hours gives 2.5 KLOC / 2 = 1.25 KLOC per hour.
        String sqlKlocPerHour = dialect.getSqlConditionalFunction("a.reviewer_hours", "0", "0", "(v.loc_reviewed/1000.0) / a.reviewer_hours");
        String sqlDefectsPerHour = dialect.getSqlConditionalFunction("a.reviewer_hours", "0", "0", "d.total_defects / a.reviewer_hours");
        // The same guard is applied to the KLOC divisor. 5 defects over 2500 lines gives 5 / 2.5 =
        // 2.0 defects per KLOC, while a review with no lines reviewed gets 0.
        String sqlDefectsPerKloc = dialect.getSqlConditionalFunction(sqlKLOC, "0", "0", "d.total_defects / " + sqlKLOC);

        StringBuilder query6 = new StringBuilder( 300 );
        query6.append( "SELECT a.review_id " ).
                append( ", " + sqlKlocPerHour + " AS kloc_per_hour " ).
                append( ", " + sqlDefectsPerHour + " AS defects_per_hour " ).
                append( ", " + sqlDefectsPerKloc + " AS defects_per_kloc " ).
                append( ", d.total_defects AS total_defects " ).
                append( ", a.reviewer_hours AS reviewer_hours " ).
                append( ", v.loc_reviewed AS loc_reviewed " ).
                append( ", v.total_versions " );

        // The comma joins are inner joins. A review appears here only if it has a row in all three
        // summaries, so a review with no activity rows or no file metrics is left out. All three
        // views are recreated above, before this one.
        query6.append( "FROM review_activity_summary a, review_version_summary v, review_defect_summary d " );
        query6.append( "WHERE a.review_id = v.review_id AND a.review_id = d.review_id " );
        recreateView( "review_metrics_summary", query6.toString() );

        StringBuilder query7 = new StringBuilder( 300 );
        query7.append( "SELECT v.version_filepath AS file_path " ).
                append( ", COUNT( d.defect_id ) AS num_defects" ).
                append( ", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed " );
        // These are inner joins with defect, so only file paths with at least one defect appear.
        query7.append( "FROM version v, filemetrics fm, defect d " );
        query7.append( "WHERE v.version_id = fm.filemetrics_versionid " );
        query7.append( "AND v.version_id = d.defect_versionid " );
        query7.append( "GROUP BY v.version_filepath " );
        recreateView( "defects_by_path", query7.toString() );

        String query8 = "SELECT role_id AS id, role_displayname AS name, role_template AS template FROM role";
        recreateView( "role_view", query8 );

        DialectTable user = new DialectTable(dialect, User.class);
        String query9 = "SELECT " + user.get("id") + " AS id" +
                        ", " + user.get("name") + " AS name" +
                        ", " + user.get("login") + " AS login" +
                        ", " + user.get("email") + " AS email" +
                        " FROM " + user;
        recreateView( "user_view", query9 );
        
        String query10 = "SELECT assignment_userid AS user_id, assignment_roleid AS role_id, assignment_reviewid AS review_id FROM assignment";
        recreateView( "assignment_view", query10 );
        
        String query11 = "SELECT review_id AS id, review_title AS title, review_phaseid AS phase_id, review_creationdate AS creation_date, review_creatorid AS creator_id FROM review";
        recreateView( "review_view", query11 );

        String query12 = "SELECT defect_id AS id, defect_reviewid AS review_id, defect_text AS text, defect_state AS state, defect_userid AS user_id, defect_createdon AS created_on FROM defect";
        recreateView("defect_view", query12);

        refreshPhaseView();
        refreshDefectStateView();
        refreshAssignmentStateView();
    }

    protected void refreshPhaseView()
    {
        IDatabaseDialect dialect = connection.getDialect();
        List<String> rows = Lists.newArrayListWithCapacity( 30 );
        for ( int dbCode=1; dbCode < 7; dbCode++ )
        {
            StringBuilder query = new StringBuilder( 300 );
            String title;
            // Code 4 gets a fixed title instead of a Phase.fromDbCode lookup. This way the view
            // still holds a row for every code from 1 through 6.
            if ( dbCode == 4 )
                title = "Unused";
            else
                title = Phase.fromDbCode( dbCode ).getName();

        	query.append( "SELECT" );
        	query.append( " " ).append( dialect.getIntegerConstant( dbCode ) ).append( " phase_id," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help1," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help2," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help3," );
        	query.append( " " ).append( dialect.getStringConstant( title ) ).append( " phase_title" );
            rows.add(dialect.getSqlSelectWithoutTables(query.toString()));
        }
        // UNION drops duplicate rows. These rows all differ in phase_id, so all six are kept.
        String query = Joiner.on( " UNION " ).join( rows );

        recreateView("phase", query);
    }

    protected void refreshDefectStateView()
    {
        IDatabaseDialect dialect = connection.getDialect();
        List<String> rows = Lists.newArrayListWithCapacity( 30 );

        for ( DefectState state : DefectState.values() )
        {
            String row =
                "SELECT " + dialect.getStringConstant(state.getCode()) + " AS code" +
                ", " + dialect.getStringConstant(state.getName()) + " AS name";
            rows.add(dialect.getSqlSelectWithoutTables( row ));
        }
        // There is one row per DefectState constant, so adding a constant adds a row on the next
        // refresh. UNION would merge two constants that share both code and name.
        String query = Joiner.on( " UNION " ).join( rows );
        
        recreateView("defect_state", query);
    }

    protected void refreshAssignmentStateView()
    {
        IDatabaseDialect dialect = getDatabaseDialect();
        ArrayList<String> rows = Lists.newArrayListWithCapacity( 30 );
        for ( AssignmentState state : AssignmentState.values() ) {
            String row = "SELECT " +
                    dialect.getStringConstant(state.charValue()) + " AS code" +
                    ", " + dialect.getStringConstant(state.name()) + " AS name" +
                    ", " + dialect.getStringConstant(state.getDescription()) + " AS description";
            rows.add(dialect.getSqlSelectWithoutTables( row ));
        }
        String query = Joiner.on( " UNION " ).join( rows );

        recreateView("assignment_state", query);
    }

    private void refreshDropdownView( String category, String viewName )
    {
        recreateView(viewName, getDropdownValueQuery(category, false));
    }

    private String getDropdownValueQuery( String category, boolean order )
    {
        IDatabaseDialect dialect = connection.getDialect();
        String mddt = dialect.getNormalizedTableName( "metadatadescription" );
        String mddf = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        String itemt = dialect.getNormalizedTableName( "metadataselectitem" );
        String itemf = dialect.getNormalizedTableNameForFields( "metadataselectitem" );
        String yes = dialect.getStringConstant( "Y" );
        String no = dialect.getStringConstant( "N" );
        String disabledSequenceNumber = dialect.getIntegerConstant( 99999 );

        // Placeholders: {0} and {1} are the description and select-item tables. {2} and {3} are
        // their qualified field prefixes. {4} is the field-enabled flag and {5} is the quoted
        // category.
        StringBuilder queryFormat = new StringBuilder( "SELECT {3}_id AS dropdownid, {3}_title AS dropdownoption, {2}_title AS customfield, " +
                                                       "{4} AS customfield_enabled, {3}_enabled AS dropdownoption_enabled, " +
                                                       "{3}_seq AS sequence " +
                                                       "FROM {0}, {1}  " +
                                                       "WHERE  {2}_id={3}_fieldid  " +
                                                       "AND {2}_category={5}" );
        if ( order ) {
            queryFormat.append( " ORDER BY {2}_title, {3}_seq, {3}_id" );
        }

        return Strings.substitute(queryFormat.toString(), new String [] {
                mddt,
                itemt,
                mddt + "." + mddf,
                itemt + "." + itemf,
                dialect.getSqlConditionalFunction( mddt + "." + mddf + "_seq", disabledSequenceNumber, no, yes ),
                dialect.getStringConstant( category )
                });
    }

    private String getDropdownValueQueryPre512( String category, boolean order )
    {
        IDatabaseDialect dialect = connection.getDialect();
        String mddt = dialect.getNormalizedTableName( "metadatadescription" );
        String mddf = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        String yes = dialect.getStringConstant( "Y" );
        String no = dialect.getStringConstant( "N" );
        String disabledSequenceNumber = dialect.getIntegerConstant( 99999 );

        StringBuilder query = new StringBuilder( 300 );
        query.append( "SELECT v." ).append( mddf ).append( "_id AS dropdownid " );
        query.append( ", v." ).append( mddf ).append( "_title AS dropdownoption " );
        query.append( ", c." ).append( mddf ).append( "_title AS customfield " );
        // In this layout both enabled flags come from the 99999 sequence marker, on c for the
        // field and on v for the option.
        query.append( ", " ).append( dialect.getSqlConditionalFunction( "c." + mddf + "_seq", disabledSequenceNumber, no, yes ) ).append( " AS customfield_enabled " );
        query.append( ", " ).append( dialect.getSqlConditionalFunction( "v." + mddf + "_seq", disabledSequenceNumber, no, yes ) ).append( " AS dropdownoption_enabled " );
        query.append( ", v." ).append( mddf ).append( "_seq AS sequence " );
        // All three aliases are the same description table. c is a custom field of the category,
        // and dt is the row its _related points to. v are the rows whose category equals dt's
        // title, and they supply the dropdown options.
        query.append( "FROM " ).append( mddt ).append( " c " );
        query.append( ", " ).append( mddt ).append( " v " );
        query.append( ", " ).append( mddt ).append( " dt " );

        query.append( "WHERE c." ).append( mddf ).append( "_category = " );
        query.append( dialect.getStringConstant( category ) ).append( " AND " );

        query.append( "c." ).append( mddf ).append( "_related = dt." ).append( mddf ).append( "_id AND " );
        query.append( "v." ).append( mddf ).append( "_category = dt." ).append( mddf ).append( "_title " );
        
        if ( order ) {
            query.append( " ORDER BY c." ).append( mddf ).append( "_title" ).
                  append( ", v." ).append( mddf ).append( "_seq" ).
                  append( ", v." ).append( mddf ).append( "_id " );
        }
        return query.toString();
    }

    private String getPhaseNameQuery(String reviewTableAlias)
    {
        IDatabaseDialect dialect = connection.getDialect();

    	String reviewTableForFields = dialect.getNormalizedTableNameForFields( "review" );
    	String phaseField = dialect.getNormalizedFieldName(reviewTableForFields, "phaseId");

        List<Pair<String, String>> ifThenExprs = new ArrayList<Pair<String, String>>(Phase.values().length);
        for (Phase phase : Phase.values())
        {
            ifThenExprs.add(Pair.of(dialect.getIntegerConstant(phase.getDbCode()), dialect.getStringConstant(phase.getName())));
        }

        // Each phase's db code maps to its name. Any other value in the phase column yields
        // Unknown.
        return dialect.getSqlCaseFunction(
                reviewTableAlias + "." + phaseField,
                ifThenExprs,
                dialect.getStringConstant("Unknown"));
    }

    private void refreshViewMetaDataWithCompat( String viewName, String tableNameRoot, String tableName, String [] categories,
                                                boolean onlyActive )
    {
        // This builds two views from the same metadata, viewName and viewName_compat, which differ
        // only in the final flag.
        refreshViewMetaData( viewName, tableNameRoot, tableName, categories, onlyActive, false );
        refreshViewMetaData( viewName + "_compat", tableNameRoot, tableName, categories, onlyActive, true );
    }

    //
    // Report view recreation methods.
    //

	/** Centralizes logic shared by view refreshing methods that expose custom fields as view columns. */
	private void refreshViewMetaData(String viewName, String tableNameRoot, String tableName, String[] categories, boolean onlyActive, boolean compatibleColumnNames) {
		IDatabaseDialect dialect = connection.getDialect();
		final String metadatadescriptionTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");
	    // The object id column is "<tableName>_id" qualified by tableNameRoot. For example,
	    // tableName "review" gives tableNameRoot.review_id.
	    final String objectIdField = tableName + "_id";
	    final String fullObjectIdField = tableNameRoot + '.' +  objectIdField;


	    // Read in 'meta-data' for requested category (e.g., get a list of currently defined Participant Fields)
	    ArrayList<Object[]> metadata = new ArrayList<Object[]>();
	    StringBuilder query = new StringBuilder("SELECT " + mddFieldTable + "_id, " + mddFieldTable + "_title, " + mddFieldTable + "_type");
	    query.append(" FROM "+ metadatadescriptionTable +" WHERE ( ");
	    // Categories are OR-ed, so fields from any listed category become columns.
	    for (int k=0; k<categories.length; k++) {
	    	if (k > 0) query.append(" OR ");
	    	query.append("" + mddFieldTable + "_category=").append(dialect.getStringConstant(categories[k]));
	    }
	    query.append(')');
	    // When onlyActive is set, rows whose _seq equals 99999 are left out. Ordering by _seq
	    // fixes the left-to-right column order of the view.
	    if (onlyActive) query.append(" AND " + mddFieldTable + "_seq<>").append(dialect.getIntegerConstant(99999));
	    query.append(" ORDER BY " + mddFieldTable + "_seq");

	    final ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), 100, query.toString());
	    try {
	    	// On an IOException the list stays empty, and the view is still recreated with only
	    	// the object id column.
	    	metadata.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
	    } catch (IOException e) {
	    	log.error("Exception loading meta-data info for view refreshing", e);
	    }


	    // Iterate over all virtual fields to gather the list of left outer joins to meta-data that need to be made to build a view
	    StringBuilder select = new StringBuilder("SELECT " + fullObjectIdField);
	    StringBuilder from   = new StringBuilder(" FROM " + tableNameRoot);

		int counter = 0;
		for (Object[] row : metadata) {
			Number metaId = (Number) row[0];
			String metaTitleRaw = (String) row[1];
		    final MetaDataDescription.Type metaType = MetaDataDescription.Type.fromDatabaseChar(row[2].toString().charAt(0));
		    // The counter also advances for skipped types, so aliases may have gaps (meta1,
		    // meta3). They stay unique, which is all the joins need.
		    final String metaTableAlias = "meta" + (++counter);
		    final String metaTitle;
		    // Id-based names such as custom_id_12 stay the same when a field's title changes.
		    // Otherwise the escaped title is the column name.
		    if (compatibleColumnNames) {
		    	metaTitle = "custom_id_" + metaId;
		    } else {
		    	metaTitle = dialect.getEscapedDatabaseObjectName(metaTitleRaw);
		    }
			// Each type's values live in their own table, chosen through its underlying data model
			// class.
			final String metaValueTable = dialect.getNormalizedTableName(MetaDataDescription.UnderlyingType.get(metaType).getDataModelValueClass().getName());
			final boolean translateValueAsSelectItem;
			switch (metaType) {
			// Meta-data with singular values; just join table and use the single row value
			case INTEGER:
			case STRING:
			case STRINGBIG:
			case CHARACTER:
			case DATE:
				translateValueAsSelectItem = false;
				break;
			case SELECTION:
				translateValueAsSelectItem = true;
				break;
			// Meta-data that has multiple values; can't be represented in a simple view
			case MULTI_SELECTION:
				// A multi-selection field has several value rows per object, so joining it would
				// repeat the object's row once per value.
				continue;
			// Don't have a table reference for this meta-data type, indicate an error occurred
			default:
				log.error("Don't have meta-data table reference for type: " + metaType);
				continue;
			}

			// Column and join are appended only after the switch, so a skipped type adds neither.
			select.append(',');
			final String metaTableFieldValue = metaTableAlias + '.' + metaValueTable + "_value";
			if (translateValueAsSelectItem) {
				appendSqlConvertSelectItemIdToTitle(select, metaTableFieldValue, metaId.intValue());
			} else {
				select.append(metaTableFieldValue);
			}
			select.append(" AS ").append(metaTitle);
			// The outer join keeps objects that have no value for this field; their column is
			// null. Matching on both _targetid and _fieldid gives at most one value row per field
			// for single-valued types.
			from.append(" LEFT OUTER JOIN ").append(metaValueTable).append(' ').append(metaTableAlias).
				append(" ON ( ").append(fullObjectIdField).append('=').append(metaTableAlias).append('.').append(metaValueTable).append("_targetid AND ").
				append(metaTableAlias).append('.').append(metaValueTable).append("_fieldid=").append(metaId).append(')');
		}

		// The assembled select has no ORDER BY, which recreateView requires.
		recreateView(viewName, select.append(from).toString());
	}

	/** Creates the given view of participant custom field values for the given custom field type. */
	private void refreshParticipantValuesView(String viewName, MetaDataDescription.Type metaDataType) {
		final IDatabaseDialect dialect = connection.getDialect();
		final DialectTable customField = new DialectTable(dialect, MetaDataDescription.class);
		final boolean isSelect;

		String fieldTypeFilter = "";
		switch (metaDataType) {
			case STRING:
			case STRINGBIG:
				isSelect = false;
				// Only fields whose stored type code equals this type's code are included.
				fieldTypeFilter = dialect.getStringComparisonExpression(customField.getField("type"), "=", dialect.getStringConstant(metaDataType.getDatabaseChar().charValue()));
				break;
			case SELECTION:
			case MULTI_SELECTION:
				// Both selection codes share one view, and their stored value is an item id that
				// is turned into a title below.
				isSelect = true;
				// Match either selection type code.
				List<String> codes = Arrays.asList(	MetaDataDescription.Type.MULTI_SELECTION.getDatabaseChar().toString(),
													MetaDataDescription.Type.SELECTION.getDatabaseChar().toString());
				fieldTypeFilter = dialect.getSqlInStrings(customField.getField("type"), codes);
				break;
			default:
				isSelect = false;	// for compiler
				log.error("Unknown or null metaDataType in refreshParticipantValuesView(). Not creating view.");
				return;
		}

		final DialectTable assignment = new DialectTable(dialect, Assignment.class);
		final DialectTable review = new DialectTable(dialect, Review.class);
		final DialectTable valueTable = new DialectTable(dialect, MetaDataDescription.UnderlyingType.get(metaDataType).getDataModelValueClass());
		valueTable.setAlias("valueTable");
		final String moreTables;
		final String value;

		if (!isSelect) {
			value = valueTable.get("value");
			moreTables = "";
		} else {
			DialectTable item = new DialectTable(dialect, MetaDataSelectItem.class);
			item.setAlias("item");

			value = item.get("title");
			// Maps the stored item id to the item's title. The outer join leaves the title null
			// when no item matches.
			moreTables = " LEFT OUTER JOIN "+item+" "+item.getAlias()+" ON " + valueTable.get("value") + "=" + item.get("id");
		}

		// Exactly one description must match; with none or several the view is not touched. Its id
		// is the field whose values form the template-to-field map.
		List<MetaDataDescription> results = engine.metaDataDescriptionsFind(false, 2, "TemplateCustomFields", "ParticipantFields");
		if (results.size() < 1) {
			log.error("Could not find map from Participant Custom Fields to Review Templates.  Skipping view creation.");
			return;
		} else if (results.size() > 1) {
			log.error("Found too many Participant custom Fields!?");
			return;
		}
		MetaDataDescription participantFieldsForTemplate = results.get(0);
		Integer mappingFieldId = participantFieldsForTemplate.getId();

		// The integer values of the mapping field link a review template (targetId) to a
		// participant custom field id (value). Joining through them limits each review to the
		// fields of its own template.
		DialectTable fieldToReview = new DialectTable(dialect, "metadatavalueinteger");
		fieldToReview.setAlias("fieldToReview");
		// Yields one row per assignment and template participant field. The outer join on values
		// keeps fields a participant never filled in, with a null value.
		final StringBuilder sql = Strings.build(new StringBuilder(),
			"SELECT"," ",
				assignment.get("reviewId")," reviewId"
				,",",customField.get("title")," fieldName"
				,",",assignment.get("userId")," userId"
				,",",value," value"
				," FROM"," ",assignment," INNER JOIN ",review," ON ",review.getField("id"),"=",assignment.get("reviewId")
				," INNER JOIN ",fieldToReview," ",fieldToReview.getAlias()," ON ",fieldToReview.get("fieldId"),"=",dialect.getIntegerConstant(mappingFieldId)," AND ",fieldToReview.get("targetId"),"=",review.get("customFieldTemplateId")
				," INNER JOIN ",customField," ON ",customField.get("id"),"=",fieldToReview.get("value")," AND ",fieldTypeFilter						// this is the custom fields
				," LEFT OUTER JOIN ",valueTable," ",valueTable.getAlias()," ON ",valueTable.get("fieldId"),"=",customField.get("id")		// this is the custom field values
						," AND ",valueTable.get("userId"),"=",assignment.get("userId")
						," AND ",valueTable.get("targetId"),"=",assignment.get("reviewId")
				,moreTables
				);
		recreateView(viewName, sql.toString());
	}

	/**
	 * Recreates a view from the given select clause, if the database supports views.
	 * The select clause must not contain an ORDER BY clause.
	 */
	protected void recreateView(String viewName, String selectClause) {
		if (!databaseSupportsViews()) return;
		// A view rejected here is only logged and left as it was.
		if (selectClause.toLowerCase().indexOf(" order by ") >= 0) {
			log.error("Not allowed to use `ORDER BY` clauses when creating views.");
			return;
		}

		// Failure is logged and swallowed, so callers carry on without the view.
		try {
			connection.getDialect().createView(connection, viewName, selectClause);
		} catch (SQLException e) {
			log.info("Had error attempting to (re)create database views.  Not critical; continuing anyway.  Error follows.");
			connection.logSqlError(e, null, null);
		}
	}

	/** Determine if database supports views by asking the MetaData of the connection. */
	private boolean databaseSupportsViews() {
		try {
			final DatabaseMetaData metadata = connection.getConnection().getMetaData();
			final ResultSet tableTypes = metadata.getTableTypes();
			try {
				while (tableTypes.next()) {
					final String tableType = tableTypes.getString(1);
					if (log.isDebugEnabled()) log.debug("Supported table type found: " + tableType);
					// Exact, case-sensitive match on the JDBC table type name "VIEW".
					if ("VIEW".equals(tableType)) {
						if (log.isDebugEnabled()) log.debug("Views are supported.");
						return true;
					}
				}
			} finally {
				// Runs before the early return above, so the result set is closed on every path.
				tableTypes.close();
			}
		} catch (SQLException sql) {
			// An unreadable capability is treated as no view support, so recreateView silently
			// does nothing.
			log.warn("Could not determine if views are supported. Assuming not.");
			return false;
		}

		if (log.isDebugEnabled()) log.debug("Database does not support views.");
		return false;
	}

	/** Appends a SQL CASE expression that maps select-item ids of the given custom field to their titles. */
	private void appendSqlConvertSelectItemIdToTitle(StringBuilder sql, String sqlMetaDataId, int categoryId) {
		IDatabaseDialect dialect = connection.getDialect();
		final String itemt = dialect.getNormalizedTableName("metadataselectitem");
		final String itemf = dialect.getNormalizedTableNameForFields("metadataselectitem");

		ArrayList<Object[]> items = new ArrayList<Object[]>(200);
		final String query = Strings.substitute("SELECT {0}_id, {0}_title FROM {1} WHERE {0}_fieldid={2}",
				new String[] { itemt + "." + itemf, itemt, dialect.getIntegerConstant(categoryId) });
		// categoryId is matched against the items' _fieldid, so it must be the custom field's id.
		final ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, query);
		try {
			items.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
		} catch (IOException e) {
			log.error("Exception loading meta-data info for view refreshing", e);
		}

		// Only items with a positive id and a non-empty title become CASE branches
		ArrayList<Pair<String, String>> ifThenList = new ArrayList<Pair<String, String>>(items.size());
		for (Object[] row : items) {
			Object key = row[0];
			Object value = row[1];
			if (key != null && value != null) {
				Integer keyInteger = MetaDataObject.getDropDownValueAsId(key.toString());
				String valueString = value.toString();
				if (keyInteger != null && keyInteger.intValue() > 0 && StringUtils.isNotEmpty(valueString)) {
					ifThenList.add(new Pair<String, String>(dialect.getIntegerConstant(keyInteger.intValue()), dialect.getStringConstant(valueString)));
				}
			}
		}
		// Ids without a branch fall through to 'N/A'. For example, items 3 'High' and 5 'Low' give
		// branches 3 to 'High' and 5 to 'Low', and any other id gives 'N/A'.
		sql.append(dialect.getSqlCaseFunction(sqlMetaDataId, ifThenList, dialect.getStringConstant("N/A")));
	}

	public ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		final String stateTable = dialect.getNormalizedTableName("appstate");
		final String stateField = dialect.getNormalizedTableNameForFields("appstate");
		final String stateId = stateTable + '.' + stateField + "_id";
		final String stateTimestamp = stateTable + '.' + stateField + "_snapshot";
		final String stateNumUsersLoggedIn = stateTable + '.' + stateField + "_nusersloggedin";
		final String stateNumUsersActivePastMonth = stateTable + '.' + stateField + "_nuserspastmonth";

		String sqlStartDate = dialect.getDatetimeConstant(getLowerBoundDate(startDate));
		String sqlEndDate = dialect.getDatetimeConstant(getUpperBoundDate(endDate));

	    StringBuilder sql = new StringBuilder(200);
	    sql.append("SELECT ").append(stateTimestamp).append(',').append(stateNumUsersLoggedIn).append(',').append(stateNumUsersActivePastMonth);
	    sql.append(" FROM ").append(stateTable);
	    sql.append(" WHERE ").append(stateTimestamp).append(" BETWEEN ").append(sqlStartDate).append(" AND ").append(sqlEndDate);
	    sql.append(" ORDER BY ").append(stateId);

	    // The caller owns the returned stream and must close it, which closes the underlying
	    // query. A limit of 0 is passed here, unlike the dialect maximum used by the other
	    // reports.
	    final IQueryResultStream resultStream = executeQuery(connection.getConnection(), 0, sql.toString());
		return new ITypedInputStream<ApplicationStateLogEntry>() {
			public ApplicationStateLogEntry read() throws IOException {
				Object[] row = resultStream.read();
				// A null row marks the end of results and is passed on as null.
				if (row == null) return null;
				return new ApplicationStateLogEntry(row);
			}

			public void close() throws IOException {
				resultStream.close();
			}
		};
	}

	public IQueryResultStream queryReportChangesList(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(BUFFER_LENGTH);
		sql.append("SELECT ");
		sql.append(" c.changelist_scmidentifier AS scmid, ");
		sql.append(" c.changelist_date AS ").append(dialect.getEscapedDatabaseObjectName("date")).append(", ");
		sql.append(" c.changelist_comment AS ").append(dialect.getEscapedDatabaseObjectName("comment")).append(", ");
		sql.append(" c.changelist_id ");
		sql.append("FROM ");
		sql.append(" changelist c ");
		sql.append("WHERE ");
		// The start date is exclusive and the end date inclusive, so back-to-back ranges never
		// count a row twice.
		sql.append(" c.changelist_date > ").append(dialect.getDateConstant(startDate)).append(' ');
		sql.append(" AND ");
		sql.append(" c.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY c.changelist_id");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	public IQueryResultStream queryReportDefectList(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(BUFFER_LENGTH);
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String userTable = dialect.getNormalizedTableName("user");
		final String versionTable = dialect.getNormalizedTableName("version");
		sql.append("SELECT ");
		sql.append(" d.defect_id AS id, ");
		sql.append(" d.defect_createdon AS creation_date, ");
		sql.append(" r.review_id AS review_id, ");
		sql.append(" u.user_name, ");
		sql.append(" u.user_email, ");
		sql.append(" d.defect_text AS defect_text, ");
		sql.append(" v.version_filepath AS version_path ");
		sql.append("FROM ");
		sql.append(" defect d ");
		sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = d.defect_userid ");
		sql.append(" INNER JOIN ").append(reviewTable).append(" r ON r.review_id = d.defect_reviewid ");
		// Outer join so defects with no file version are still listed, with a null path.
		sql.append(" LEFT OUTER JOIN ").append(versionTable).append(" v ON d.defect_versionid = v.version_id ");
		sql.append("WHERE ");
		// Same half-open range as the changelist report: after startDate, up to and including
		// endDate.
		sql.append(" d.defect_createdon > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" d.defect_createdon <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY d.defect_id ");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	public IQueryResultStream queryReportReviewActivityOverTime(Date startDate, Date endDate, Integer userId) {
		final int SECONDS_IN_TIME_BUCKET = 60*60; // 1-hour time-granularity on the buckets (and therefore report too)
		IDatabaseDialect dialect = connection.getDialect();
		final String activityTable = dialect.getNormalizedTableName("activity");
		final String activityField = dialect.getNormalizedTableNameForFields("activity");
		final String activityStart = activityTable + '.' + activityField + "_startsecs";
		final String activityUserId = activityTable + '.' + activityField + "_userid";

		// A user may have several activity entries in the same bucket but must be counted once, so this takes two steps:
		// first the distinct (bucket, user) pairs, then the number of users per bucket.
		String timeBucket = dialect.getSqlRoundFunction(activityStart + '/' + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET));
		StringBuilder queryUsersInBuckets = new StringBuilder(300);
		queryUsersInBuckets.append("SELECT DISTINCT ").append(timeBucket).append(" AS hourbucket, ").append(activityUserId).append(" AS userid ");
		// A constant true condition lets each optional filter start with AND.
		queryUsersInBuckets.append(" FROM ").append(activityTable).append(" WHERE ").append(dialect.getSqlConstantTrue());
		// A null startDate, endDate or userId removes that filter. Both date bounds are inclusive
		// here.
		if (startDate != null) queryUsersInBuckets.append(" AND ").append(activityStart).append(">=").append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(startDate)));
		if (endDate != null)   queryUsersInBuckets.append(" AND ").append(activityStart).append("<=").append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(endDate)));
		if (userId != null)    queryUsersInBuckets.append(" AND ").append(activityUserId).append("=").append(dialect.getIntegerConstant(userId.intValue()));

		final String timeBucketSecs = "b.hourbucket * " + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET);
		// Each row holds the bucket's start in seconds and its count of distinct users, in time
		// order.
		final String queryNumUsersPerBucket = "SELECT " + timeBucketSecs + ", COUNT(b.userid) FROM (" + queryUsersInBuckets + ") b GROUP BY b.hourbucket ORDER BY b.hourbucket";

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), queryNumUsersPerBucket);
	}

	public IQueryResultStream queryReportReviewDetailParticipants(int reviewId) {
		IDatabaseDialect dialect = connection.getDialect();
		final StringBuilder sql = new StringBuilder(150);
		final String userTable = dialect.getNormalizedTableName("user");
		final String sqlReviewId = dialect.getIntegerConstant(reviewId);

		sql.append("SELECT ");
		sql.append(" r.role_displayname AS role, ");
		sql.append(dialect.getSqlSumFunction("ac.activity_durationsecs")).append(" AS timeinreview, ");
		sql.append(" u.user_name AS username, ");
		sql.append(" u.user_id, ");
		sql.append(" r.role_id ");
		sql.append("FROM ");
		sql.append(userTable).append(" u ");
		sql.append(" INNER JOIN assignment a ON u.user_id = a.assignment_userid ");
		sql.append(" INNER JOIN role r ON r.role_id = a.assignment_roleid ");
		// Inner join on activity restricted to this review, so assigned users with no activity in
		// it are omitted.
		sql.append(" INNER JOIN activity ac ON ac.activity_userid = u.user_id ");
		sql.append("WHERE");
		sql.append(" a.assignment_reviewid = ").append(sqlReviewId);
		sql.append(" AND ac.activity_reviewid = ").append(sqlReviewId).append(' ');
		// Grouping on role and user gives one summed time per user per role.
		sql.append("GROUP BY r.role_displayname, u.user_name, u.user_id, r.role_id ");
		sql.append("ORDER BY r.role_id ASC, u.user_name ASC ");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	public IQueryResultStream queryReportReviewDetailDefects(int reviewId) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(BUFFER_LENGTH);

		String userTable = dialect.getNormalizedTableName( "user" );

		// Returns information about defects within a review
		sql.append( "SELECT " );
		sql.append( " d.defect_id AS id, " );
		sql.append( " d.defect_createdon AS creation_date, " );
		sql.append( " d.defect_text AS defect_text, " );
		sql.append( " u.user_name, " );
		sql.append( " u.user_email " );
		sql.append( "FROM  " );
		sql.append( " defect d " );
		sql.append( " INNER JOIN " ).append( userTable ).append( " u ON u.user_id = d.defect_userid " );
		sql.append( "WHERE " );
		sql.append( " d.defect_reviewid = " ).append( dialect.getIntegerConstant( reviewId )).append( ' ' );
		// Newest defects come first.
		sql.append( "ORDER BY d.defect_id DESC" );

		// The dialect's maximum limit is passed as the row cap for the result stream.
		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	/**
	 * Returns a query result iterator of objects with fields:
	 * <ul>
	 * <li>id (review id)
	 * <li>defects (count of all defects in review)
	 * <li>title (review title)
	 * </ul>
	 */
	public IQueryResultStream queryReportMetricsByReview(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(BUFFER_LENGTH);

		String reviewTable = dialect.getNormalizedTableName( "review" );

		sql.append( "SELECT " );
		sql.append( " r.review_id AS id, " );
		sql.append( dialect.getSqlCountFunction(" d.defect_id ")).append( " AS defects, " );
		sql.append( " r.review_title title " );
		sql.append( "FROM " );
		sql.append( reviewTable ).append( " r " );
		// The outer join keeps reviews that have no defect in the result.
		sql.append( " LEFT OUTER JOIN defect d ON d.defect_reviewid = r.review_id " );
		sql.append( "WHERE " );
		// The range excludes the start date and includes the end date, (start, end]; the other
		// date filters here follow the same rule.
		sql.append( " r.review_creationdate > " ).append( dialect.getDateConstant( startDate )).append( " AND " );
		sql.append( " r.review_creationdate <= " ).append( dialect.getDateConstant( endDate )).append( " AND " );
		sql.append( " r.review_phaseid = " ).append( dialect.getIntegerConstant( 5 )).append( ' ' );
		sql.append( "GROUP BY r.review_id, r.review_title " );
		sql.append( "ORDER BY r.review_id " );

        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	private IQueryResultStream queryReportMetricByDefectMetaData(Date startDate, Date endDate, String metaDataType) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(500);

		String reviewTable = dialect.getNormalizedTableName( "review" );
		String mddTable = dialect.getNormalizedTableName( "metadatadescription" );
		String mdvsTable = dialect.getNormalizedTableName( "metadatavaluestring" );
		String itemTable = dialect.getNormalizedTableName( "metadataselectitem" );


		sql.append( "SELECT " );
		sql.append( " item." + itemTable + "_title AS title, " );
		sql.append( " item." + itemTable + "_description AS description, " );
		sql.append( dialect.getSqlCountFunction( "d.defect_id" ) ).append( " AS total, " );
		sql.append( " item." + itemTable + "_id, " );
		sql.append( " item." + itemTable + "_seq " );
		sql.append( "FROM " );
		sql.append( reviewTable ).append( " r " );
		sql.append( " INNER JOIN defect d ON d.defect_reviewid = r.review_id " );
		sql.append( " INNER JOIN " + mdvsTable + " mdvs ON mdvs."+mdvsTable+"_targetid = d.defect_id " );
		// Metadata values are stored as strings, so the item id is cast to varchar before it is
		// compared. Only items with at least one matching defect appear, because all joins are
		// inner.
		sql.append( " INNER JOIN " + itemTable + " item ON mdvs."+mdvsTable+"_value = " + dialect.getCastIntToVarchar( "item."+itemTable+"_id" ) );
		sql.append( " INNER JOIN " + mddTable + " mdd ON mdd." + mddTable + "_id = item." + itemTable + "_fieldid" );
		sql.append( " WHERE " );
		sql.append( " r.review_creationdate > " ).append( dialect.getDateConstant( startDate ) ).append( " AND " );
		sql.append( " r.review_creationdate <= " ).append( dialect.getDateConstant( endDate ) ).append( " AND " );
		// metaDataType is matched against the field title, "Type" or "Severity" from the callers
		// below.
		sql.append( " mdd." + mddTable + "_title = " ).append( dialect.getStringConstant( metaDataType ) ).append( ' ' );
		sql.append( "GROUP BY item." + itemTable + "_id, item." + itemTable + "_title, item." + itemTable + "_description, item." + itemTable + "_seq " );
		// Items are listed in their configured sequence, with the id breaking ties.
		sql.append( "ORDER BY item." + itemTable + "_seq ASC, item." + itemTable + "_id ASC " );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );

	}

    public IQueryResultStream queryReportMetricByDefectType(Date startDate, Date endDate) {
        return queryReportMetricByDefectMetaData(startDate, endDate, "Type");
    }

    public IQueryResultStream queryReportMetricByDefectSeverity(Date startDate, Date endDate) {
        return queryReportMetricByDefectMetaData(startDate, endDate, "Severity");
    }

    public IQueryResultStream queryReportReviewList(Date startDate, Date endDate, boolean completed, String creatorName) {
        IDatabaseDialect dialect = connection.getDialect();
        StringBuilder sql = new StringBuilder(200);

        String reviewTable = dialect.getNormalizedTableName("review");
        String userTable = dialect.getNormalizedTableName("user");
        String userAlias = dialect.getEscapedDatabaseObjectName("user");

        // Returns information about the reviews within this date range
        sql.append("SELECT ");
        sql.append(" r.review_id AS id, ");
        sql.append(" r.review_title AS title, ");
        sql.append(" r.review_creationdate AS creationdate, ");
        sql.append("  ").append( getPhaseNameQuery("r") ).append( " AS phase, " );
        // The alias is named "user", so it goes through the dialect's escaping.
        sql.append(" u.user_name AS " + userAlias + ", ");
        sql.append(" u.user_email AS email, ");
        sql.append(dialect.getSqlCountFunction("a.assignment_reviewid")).append(" AS assignments ");
        sql.append("FROM ");
        sql.append(reviewTable).append(" r ");
        sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = r.review_creatorid ");
        // The inner join drops reviews that have no assignment. The count below is the number of
        // assignment rows per review.
        sql.append(" INNER JOIN assignment a ON a.assignment_reviewid = r.review_id ");
        sql.append("WHERE ");
        sql.append(" r.review_creationdate > ").append(dialect.getDateConstant(startDate)).append(" AND ");
        sql.append(" r.review_creationdate <= ").append(dialect.getDateConstant(endDate)).append(' ');

        // If only incomplete reviews should be listed
        if (!completed) {
            // With completed false, only reviews whose phase code is below the COMPLETED code are
            // kept.
            sql.append(" AND r.review_phaseid < ").append(dialect.getIntegerConstant(Phase.COMPLETED.getDbCode())).append(' ');
        }

        // A blank name, including whitespace only, adds no creator filter. The changelist report
        // checks for an empty name instead, so a whitespace-only name still filters there.
        if (!StringUtils.isBlank(creatorName))
            sql.append(" AND ").append(dialect.getSqlContainsString("u.user_name", creatorName)).append(' ');

        // Every selected column that is not counted is grouped. r.review_phaseid is included for
        // the phase expression.
        sql.append("GROUP BY r.review_id, r.review_title, r.review_creationdate, r.review_phaseid, u.user_name, u.user_email ");
        sql.append("ORDER BY r.review_id DESC");

        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    public IQueryResultStream queryReportReviewsByChangelist(Date startDate, Date endDate,
                                                               String changelistId, String creatorName) {
        IDatabaseDialect dialect = connection.getDialect();
        StringBuilder sql = new StringBuilder(200);

        String reviewTable = dialect.getNormalizedTableName("review");
        String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");

        sql.append("SELECT ");
        sql.append("  r.review_id AS review_id, ");
        sql.append("  r.review_title AS title, ");
        sql.append("  cl.changelist_author AS author, ");
        sql.append("  cl.changelist_scmidentifier AS scm_id, ");
        sql.append("  cl.changelist_date, ");
        sql.append("  ").append( getPhaseNameQuery("r") ).append( " AS phase_title " );
        sql.append("FROM ");
        sql.append(reviewTable).append(" r ");
        sql.append("  INNER JOIN " + jrcTable + " jrc ON jrc." + jrcTable + "_reviewid = r.review_id ");
        sql.append("  INNER JOIN changelist cl on cl.changelist_id = jrc." + jrcTable + "_changelistid ");
        sql.append("WHERE ");
        // A changelist with no date passes both bounds, so undated changelists are always listed.
        sql.append("  (cl.changelist_date IS NULL OR cl.changelist_date > ").append(dialect.getDateConstant(startDate)).append(") AND ");
        sql.append("  (cl.changelist_date IS NULL OR cl.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(") ");

        // Skip the author filter when it is empty or the %% wildcard
        if (!StringUtils.isEmpty(creatorName) && !creatorName.equals("%%"))
            sql.append("  AND ").append(dialect.getSqlContainsString("cl.changelist_author", creatorName)).append(' ');

        // An unset changelist id comes as null, empty or "0", and then no identifier filter is
        // added.
        if (StringUtils.isNotEmpty(changelistId) && !"0".equals(changelistId))
            sql.append("  AND cl.changelist_scmidentifier = ").append(dialect.getStringConstant(changelistId)).append(' ');

        // scm_id is the select alias of cl.changelist_scmidentifier.
        sql.append("ORDER BY scm_id DESC");

        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    public IQueryResultStream queryReportUserlist(String login, String fullname) {
        IDatabaseDialect dialect = connection.getDialect();
        StringBuilder sql = new StringBuilder(300);

        String userTable = dialect.getNormalizedTableName("user");

        // View for getting all users
        sql.append("SELECT ");
        sql.append(" u.user_id, ");
        sql.append(" u.user_name, ");
        sql.append(" u.user_login, ");
        sql.append(" u.user_email, ");
        sql.append(" u.user_phone, ");
        sql.append(" u.user_lastactivity, ");
        sql.append(" u.user_active ");
        sql.append("FROM ");
        sql.append(userTable).append(" u ");

        // Filter only when a login or a full name is given
        boolean noLogin = "%%".equals(login) || StringUtils.isEmpty(login);
        boolean noFullname = "%%".equals(fullname) || StringUtils.isEmpty(fullname);

        if( !noLogin || !noFullname ) {
            sql.append("WHERE ");

            boolean hasLogin = false;
            if (!noLogin) {
                // Append the partial query to the main query
                sql.append(' ');
                sql.append(dialect.getSqlContainsString("u.user_login", login));
                sql.append(' ');
                hasLogin = true;
            }
            if (!noFullname) {
                // " AND " is written only when the login condition came first.
                if (hasLogin)
                    sql.append(" AND ");
                sql.append(' ');

                sql.append(dialect.getSqlContainsString("u.user_name", fullname));
                sql.append(' ');
            }
        }

        sql.append("ORDER BY u.user_login");

        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    public IQueryResultStream queryReportUnreviewedChangelists(Date startDate, Date endDate, String changelistId, String author) {
        IDatabaseDialect dialect = connection.getDialect();
        String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");

        StringBuilder sql = new StringBuilder(300);
        sql.append("SELECT ");
        sql.append("  cl.changelist_id AS ").append( dialect.getEscapedDatabaseObjectName("id") ).append( ", " );
        sql.append("  cl.changelist_date AS ").append( dialect.getEscapedDatabaseObjectName("date") ).append( ", " );
        sql.append("  cl.changelist_author AS ").append( dialect.getEscapedDatabaseObjectName("author") ).append( ", " );
        sql.append("  cl.changelist_comment AS ").append( dialect.getEscapedDatabaseObjectName("comment") ).append( ", " );
        sql.append("  cl.changelist_scmidentifier AS ").append( dialect.getEscapedDatabaseObjectName("scm_id") ).append(' ');
        sql.append("FROM ");
        sql.append("  changelist cl ");
        sql.append("WHERE ");

        // An unset changelist id comes as null, blank or "0"
        boolean printAnd = false;
        // printAnd records whether a condition is already written, so " AND " goes only between
        // conditions. The date bounds always follow, so the WHERE clause is never empty.
        if (StringUtils.isNotBlank(changelistId) && !"0".equals(changelistId)) {
            sql.append(dialect.getStringComparisonExpression("  cl.changelist_scmidentifier", "=", dialect.getStringConstant(changelistId))).append(' ');
            printAnd = true;
        }

        // "%%" means no author filter. Any other value is passed to the contains test.
        if (!"%%".equals(author)) {
            if (printAnd)
                sql.append(" AND ");
            sql.append(' ');
            sql.append(dialect.getSqlContainsString("cl.changelist_author", author));
            sql.append(' ');
            printAnd = true;
        }

        // Changelists within the date range that are not attached to any review
        if (printAnd)
            sql.append(" AND ");
        sql.append(" cl.changelist_date > ").append(dialect.getDateConstant(startDate)).append(" AND ");
        sql.append(" cl.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(" AND ");
        // The exclusion is by SCM identifier, not by changelist id. A changelist drops out when
        // any changelist with the same identifier is joined to a review.
        sql.append(" cl.changelist_scmidentifier NOT IN ( ");

        sql.append("    SELECT ");
        sql.append("    DISTINCT cl.changelist_scmidentifier ");

        sql.append("    FROM ");
        sql.append("      changelist cl ");
        sql.append("      JOIN " + jrcTable + " jrc ON jrc." + jrcTable + "_changelistid = cl.changelist_id ");
        sql.append(" ) ");
        sql.append(" ORDER BY cl.changelist_date DESC ");

        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    public IQueryResultStream queryReportDefectsByUser(Date startDate, Date endDate) {
        IDatabaseDialect dialect = connection.getDialect();
        StringBuilder sql = new StringBuilder( 300 );

        String userTable = dialect.getNormalizedTableName( "user" );
        String reviewTable = dialect.getNormalizedTableName( "review" );

        // Returns defect and review counts per user
        sql.append( "SELECT " );
        sql.append( " u.user_name AS name, " );
        // Joining assignments and defects on the same user multiplies rows. DISTINCT keeps each
        // defect and each review counted once.
        sql.append( dialect.getSqlCountFunction( "DISTINCT d.defect_id" )).append( " AS defects, " );
        sql.append( dialect.getSqlCountFunction( "DISTINCT a.assignment_reviewid" )).append( " AS reviews " );
		sql.append( "FROM " );
		sql.append( userTable ).append( " u " );
		sql.append( " LEFT OUTER JOIN assignment a ON a.assignment_userid = u.user_id " );
		sql.append( " INNER JOIN " ).append( reviewTable ).append( " r ON a.assignment_reviewid = r.review_id ");
		sql.append( " LEFT OUTER JOIN defect d ON d.defect_userid = u.user_id " );
		sql.append( "WHERE " );
		sql.append( " ( a.assignment_userid IS NULL OR " );	// Users without assignments are kept too
		sql.append( "   ( a.assignment_userid = u.user_id  AND " );
		sql.append( "     ( " ).append( dialect.getModuloFunction("a.assignment_roleid", dialect.getIntegerConstant( 4 ))).append( " ) = " ).append( dialect.getIntegerConstant( 3 )).append( " ) )" );
		sql.append( " AND " );
		sql.append( " ( d.defect_id IS NULL OR d.defect_userid = u.user_id ) " ); // Users without defects are kept too
		sql.append( " AND " );
		sql.append( " ( d.defect_createdon >= " ).append( dialect.getDateConstant( startDate )).append( ") " );
		sql.append( " AND " );
		sql.append( " ( d.defect_createdon <= " ).append( dialect.getDateConstant( endDate )).append( ") " );
		sql.append( " AND " );
		sql.append( " ( d.defect_id IS NULL OR d.defect_reviewid = r.review_id ) " );	// Or there are defects, which are also assigned to a review
		sql.append( "GROUP BY u.user_name " );
		sql.append( "ORDER BY u.user_name " );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );

    }

	/**
	 * Returns subscription objects w/id field containing the subscription IDs
	 */
	public IQueryResultStream querySubscriptionsByAuthor(Integer[] authorIds) {

		// An empty or null array returns an empty result without touching the connection, because
		// the loop below would otherwise leave "()" in the SQL.
		if( ArrayUtils.isEmpty( authorIds ))
			return new DatabaseUtils.ListQueryResultIterator(Collections.emptyList());

		IDatabaseDialect dialect= connection.getDialect();
		final String subscriptionTable = dialect.getNormalizedTableName("subscription");
		final String userTable = dialect.getNormalizedTableName("user");
		final String userTableFields = dialect.getNormalizedTableNameForFields( "user" );

		StringBuilder sql= new StringBuilder( 300 );

		// Subscriptions whose author is one of the given ids
		sql.append( "SELECT s.subscription_id" );
		sql.append( " FROM "+ subscriptionTable +" s " );
		sql.append( " INNER JOIN "+ userTable+" u ON u."+userTableFields+"_id = s.subscription_subscriberid " );
		sql.append( "WHERE " );
		sql.append("(");
		// Ids {3, 7} give "(s.subscription_authorid = 3 OR s.subscription_authorid = 7)". The
		// parentheses keep the OR chain apart from the active-subscriber test that is ANDed after
		// it.
		for(int i=0;i<authorIds.length;i++)
		{
			if(i>0)
				sql.append(" OR ");
			sql.append( "s.subscription_authorid" );
			sql.append(" = ");
			sql.append(dialect.getIntegerConstant( authorIds[i]));
		}
		// Subscriber must be active
		sql.append(") AND ");
		sql.append( dialect.getStringComparisonExpression( "u."+userTableFields+"_active", "=", dialect.getStringConstant( 'Y' )));

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	/**
	 * Returns subscription objects w/id field containing the subscription IDs
	 */
	public IQueryResultStream querySubscriptionsByFilesAdded(String[] filesAdded) {

		// An empty or null array returns an empty result without a query. Otherwise the
		// common-prefix lookup and the OR loop would get no file.
		if( ArrayUtils.isEmpty( filesAdded ))
			return new DatabaseUtils.ListQueryResultIterator(Collections.emptyList());

		IDatabaseDialect dialect= connection.getDialect();
		final String subscriptionTable = dialect.getNormalizedTableName("subscription");
		final String userTable = dialect.getNormalizedTableName("user");
		final String userTableFields = dialect.getNormalizedTableNameForFields( "user" );
		final String commonPathPrefix= PathUtils.getCommonPathPrefix( filesAdded );

		// This is only the starting capacity; the builder still grows past it. A 20-character
		// common prefix gives 30 + 20 = 50; three files with no common prefix give 30 + 3 * 200 =
		// 630.
		int bufLen= 30+(commonPathPrefix.length() > 0 ? commonPathPrefix.length() : (filesAdded.length * 200));
		StringBuilder sql= new StringBuilder( bufLen );

		// Subscriptions whose file pattern matches a prefix of the added files
		sql.append( "SELECT s.subscription_id" );
		sql.append( " FROM "+ subscriptionTable +" s " );
		sql.append( " INNER JOIN "+ userTable+" u ON u."+userTableFields+"_id = s.subscription_subscriberid " );
		sql.append( "WHERE " );
			
		// Skip subscriptions with an empty file pattern
		sql.append( dialect.getStringComparisonExpression( "s.subscription_filepattern", "!=", dialect.getStringConstant("")) );
		sql.append( " AND ( " );

		// When the files share a prefix, one comparison against it covers them all. Otherwise each
		// file gets its own comparison, ORed inside the parentheses opened above.
		if( commonPathPrefix.length() > 0 ) {
			// A simple query is possible
			sql.append( getMatchingPrefixQuery(dialect, commonPathPrefix) ).append( SystemUtils.LINE_SEPARATOR );
		} else {
			// The files share no common prefix, so match the subscriptions against
			// the prefix of each added file.
			for(int i=0;i<filesAdded.length;i++) {
				if(i>0)
					sql.append(" OR ");
				sql.append(getMatchingPrefixQuery(dialect, filesAdded[i])).append(SystemUtils.LINE_SEPARATOR);
			}
		}
		// This closes the parenthesis opened before the prefix test, so the active-subscriber
		// condition applies to every ORed file.
		sql.append( " )" );

		sql.append( " AND " );
		// Subscriber must be active
		sql.append( dialect.getStringComparisonExpression( "u."+userTableFields+"_active", "=", dialect.getStringConstant( 'Y' )));

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	private String getMatchingPrefixQuery( IDatabaseDialect dialect, String prefix) {
		StringBuilder s = new StringBuilder(BUFFER_LENGTH);
		// The compared length is the smaller of the subscription's stored prefix length and this
		// prefix's length. For prefix "src/ui/" (7 characters), a subscription with prefixlen 12
		// compares its first 7 characters and one with prefixlen 4 compares its first 4. A
		// subscription matches when the shorter of the two prefixes agrees.
		s.append("CASE WHEN s.subscription_prefixlen > ").append(prefix.length());
		s.append(" THEN ").append(prefix.length()).append(" ELSE s.subscription_prefixlen END");
		final String prefixLen = s.toString();

		// We find the actual prefix length for comparison as short as possible.
		// substr(filename, 1, 7) = substr( filepattern, 1, 7 )
		final String leftSubscription = dialect.getSqlLeftFunction( "s.subscription_filepattern", prefixLen );
		final String leftPrefix = dialect.getSqlLeftFunction( dialect.getStringConstant(prefix), prefixLen );
		return dialect.getStringComparisonExpression( leftSubscription, "=", leftPrefix );
	}

	public IQueryResultStream queryGroupsAndAncestorsByUser(Integer userId) {
		// This is delegated to storedProcsByQueryInterface, which must be set before the call.
		return storedProcsByQueryInterface.queryGroupsAndAncestorsByUser(userId);
	}

	/**
	 * True when the user belongs to the given group, one of its descendants, or one of its
	 * ancestors. The group itself matches through its (g,g) self pair in GroupAncestry. COUNT
	 * returns one row even when nothing matches, so a non-match gives 0, which maps to false.
	 */
	public boolean queryUserGroupsDeepContainGroup( Integer userId, Integer groupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		// Ids are turned into literal constants by the dialect and spliced into the SQL text
		// rather than bound as parameters.
		final String userConstant = dialect.getIntegerConstant( userId );
		final String groupConstant = dialect.getIntegerConstant( groupId );

		// Table names and field prefixes are normalized separately by the dialect. Field names are
		// built from the ForFields form, not from the table name.
		String groupUsersTable = dialect.getNormalizedTableName( "GroupUsers" );
		String groupUsersTableForFields = dialect.getNormalizedTableNameForFields( "GroupUsers" );
		String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );

		String userIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "userId" );
		String groupIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "groupId" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		final StringBuilder sql = new StringBuilder( "SELECT COUNT(" )
				.append( "groupUsers" ).append( '.' ).append( groupIdField ).append( ')' )
				.append( " FROM " ).append( groupUsersTable ).append( " groupUsers, " )
				.append( groupAncestryTable ).append( " ancestry" )
				.append( " WHERE " )
				.append( "groupUsers" ).append( '.' ).append( userIdField ).append( '=' ).append( userConstant )
				.append( " AND (" )
				.append( /* One of the user's groups is a descendant of the given group: */ '(' ).append( "groupUsers" ).append( '.' ).append( groupIdField ).append( "=" ).append( "ancestry" ).append( '.' ).append( descendantIdField ).append( " AND " ).append( "ancestry" ).append( '.' ).append( ancestorIdField ).append( '=' ).append( groupConstant ).append( ')' )
				.append( " OR " )
				.append( /* One of the user's groups is an ancestor of the given group: */ '(' ).append( "groupUsers" ).append( '.' ).append( groupIdField ).append( "=" ).append( "ancestry" ).append( '.' ).append( ancestorIdField ).append( " AND " ).append( "ancestry" ).append( '.' ).append( descendantIdField ).append( '=' ).append( groupConstant ).append( ')' )
				.append( ')' )
				;
		
		
		Object o = executeQueryScalar( connection.getConnection(), sql.toString(), null );
		return (((Number)o).intValue() > 0);
	}

	public IQueryResultStream queryUsersByGroupOrDescendants( Integer groupId )
	{
		return storedProcsByQueryInterface.queryUsersByGroupOrDescendants(groupId);
	}

	/**
	 * Maintains GroupAncestry as the transitive closure of the group tree, including one (g,g)
	 * pair per group. Calling it with equal ids creates that self pair. Calling it with distinct
	 * ids links every ancestor of the parent to every descendant of the child. Both groups need
	 * their self pairs first, or the join finds nothing to add. Example: ancestors of P are {P, R}
	 * and descendants of C are {C, D}. Linking P to C adds (P,C), (P,D), (R,C) and (R,D).
	 */
	public void addGroupAncestry( Integer parentGroupId, Integer childGroupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String childGroupConstant = dialect.getIntegerConstant( childGroupId );
		final String parentGroupConstant = dialect.getIntegerConstant( parentGroupId );
		String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		final String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		final String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		// With equal ids the self pair is inserted directly, without checking whether it already
		// exists.
		if( parentGroupId.equals( childGroupId ) )
		{
			String sql = new StringBuilder( "INSERT INTO " )
					.append( groupAncestryTable )
					.append( '(' ).append( ancestorIdField ).append( ',' ).append( descendantIdField ).append( ')' )
					.append( " VALUES (" ).append( parentGroupConstant ).append( ',' ).append( childGroupConstant ).append( ')' )
					.toString();

			executeQueryIgnoreResult( connection.getConnection(), sql );
		}
		else
		{
			// Figure out which new pairs of ancestor/descendants need to be added.
			String newAncestry = new StringBuilder( "SELECT " )
					.append( "a" ).append( '.' ).append( ancestorIdField )
					.append( ", " )
					.append( "d" ).append( '.' ).append( descendantIdField )
					.append( " FROM " ).append( groupAncestryTable ).append( " a" )
					.append( " INNER JOIN " ).append( groupAncestryTable ).append( " d" )
					.append( " ON " )
					.append( "a" ).append( '.' ).append( descendantIdField ).append( '=' ).append( parentGroupConstant )
					.append( " AND " )
					.append( "d" ).append( '.' ).append( ancestorIdField ).append( '=' ).append( childGroupConstant ).toString();


			// Remove any pairs we've already got.
			String sql = new StringBuilder( "INSERT INTO " )
					.append( groupAncestryTable )
					.append( '(' ).append( ancestorIdField ).append( ',' ).append( descendantIdField ).append( ')' )
					.append( " SELECT newAncestry." ).append( ancestorIdField ).append( ", newAncestry." ).append( descendantIdField )
					.append( " FROM (" ).append( newAncestry ).append( ") newAncestry" )
					.append( " LEFT OUTER JOIN " ).append( groupAncestryTable ).append( " existing" )
					.append( " ON " )
					.append( "newAncestry" ).append( '.' ).append( ancestorIdField ).append( "=" )
					.append( "existing" ).append( '.' ).append( ancestorIdField )
					.append( " AND " )
					.append( "newAncestry" ).append( '.' ).append( descendantIdField ).append( "=" )
					.append( "existing" ).append( '.' ).append( descendantIdField )
					.append( " WHERE " )
					.append( "existing" ).append( '.' ).append( ancestorIdField ).append( " IS NULL" )
					.toString();

			// Only pairs absent from GroupAncestry are inserted; the outer join plus IS NULL
			// filters out the rest. Re-running the call for the same edge therefore adds no rows.
			executeQueryIgnoreResult( connection.getConnection(), sql );
		}
	}

	/**
	 * Remove a parent/child subgroup relation, potentially breaking up the group ancestry.
	 */
	public void removeGroupAncestry( Integer parentGroupId, Integer childGroupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String childGroupConstant = dialect.getIntegerConstant( childGroupId );
		final String parentGroupConstant = dialect.getIntegerConstant( parentGroupId );
		String groupGroupsTable = dialect.getNormalizedTableName( "GroupGroups" );
		String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		String groupGroupsTableForFields = dialect.getNormalizedTableNameForFields( "GroupGroups" );
		String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String parentIdField = dialect.getNormalizedFieldName( groupGroupsTableForFields, "parentId" );
		String childIdField = dialect.getNormalizedFieldName( groupGroupsTableForFields, "childId" );
		String groupAncestryIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "id" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		// With equal ids only the group's self pair is deleted; no other ancestry rows are
		// touched.
		if( parentGroupId.equals( childGroupId ) )
		{
			String sql =
					"DELETE FROM " + groupAncestryTable + " WHERE "
							+ ancestorIdField + '=' + parentGroupConstant
							+ " AND "
							+ descendantIdField + '=' + childGroupConstant;
			executeQueryIgnoreResult( connection.getConnection(), sql );
		}
		else
		{
			// Find all of the currently connected pairs of groups that /could be/ connected through the parent group 
			// that we've just disconnected from the child group.
			String sql = new StringBuilder( "SELECT " )
					.append( "g" ).append( '.' ).append( parentIdField )
					.append( ", " )
					.append( "g" ).append( '.' ).append( childIdField )
					.append( " FROM " ).append( groupGroupsTable ).append( " g" )
					.append( " WHERE " )
					.append( "g" ).append( '.' ).append( parentIdField )
					.append( " IN (" ).append( " SELECT " ).append( ancestorIdField ).append( " FROM " ).append( groupAncestryTable ).append( " a" ).append( " WHERE " ).append( "a" ).append( '.' ).append( descendantIdField ).append( '=' ).append( parentGroupConstant ).append( ')' )
					.toString();
			// Candidate edges are read in full before the delete runs, so they come from the
			// ancestry as it stood before removal. They are the edges whose parent is the parent
			// group itself (through its self pair) or one of its ancestors. At most 100000 rows
			// are read.
			List<Object[]> potentialOtherPaths = QueryResultStreamUtils
					.resultsToList( executeQuery( connection.getConnection(), 100000, sql ) );

			// Remove all ancestry pairs from the parent's ancestors to the child's descendants,
			// except the pairs of a group with itself.
			sql = new StringBuilder( "SELECT " )
					.append( groupAncestryIdField ).append( " FROM " ).append( groupAncestryTable )
					.append( " WHERE " )
					.append( ancestorIdField )
					.append( " IN (" ).append( " SELECT " ).append( ancestorIdField ).append(
							" FROM " ).append( groupAncestryTable ).append( " a" ).append( " WHERE " ).append( "a" ).append( '.' ).append( descendantIdField ).append( '=' ).append( parentGroupConstant ).append( ')' )
					.append( " AND " )
					.append( descendantIdField )
					.append( " IN (" ).append( " SELECT " ).append( descendantIdField ).append(
							" FROM " ).append( groupAncestryTable ).append( " d" ).append( " WHERE " ).append( "d" ).append( '.' ).append( ancestorIdField ).append( '=' ).append( childGroupConstant ).append( ')' )
					.append( " AND " ).append( " NOT " ).append( ancestorIdField ).append( '=' ).append( descendantIdField )
					.toString();
			// The ids are collected first and then deleted by id list, so the DELETE has no
			// subquery on the table it deletes from.
			updateOrDeleteRowsByIds(
					"DELETE FROM " + groupAncestryTable + " WHERE " + groupAncestryIdField + " IN ( {0} )",
					QueryResultStreamUtils.queryToIdList( executeQuery( connection.getConnection(), 100000, sql ) ) );

			// Add back in any paths that should remain.
			for( Object[] otherPath : potentialOtherPaths )
			{
				// Column 0 is parentId and column 1 is childId, matching the select order above.
				int otherPathParent = ((Number)otherPath[0]).intValue();
				int otherPathChild = ((Number)otherPath[1]).intValue();
				// The edge being removed is never re-added, even if it is still listed in
				// GroupGroups. Re-adding it would restore exactly the pairs that were just
				// deleted.
				if( otherPathParent == parentGroupId && otherPathChild == childGroupId )
					continue;
				// Every other candidate edge is replayed through addGroupAncestry. That re-derives
				// only the ancestor/descendant pairs still reachable without the removed edge.
				// Pairs that survived the delete are skipped by its outer join, so replaying an
				// edge whose pairs still exist inserts nothing.
				addGroupAncestry( otherPathParent, otherPathChild );
			}
		}
	}

	public Integer queryCountArchivableVersions( Date thresholdDate )
	{
		String query = getArchiveQuery(thresholdDate, true);
		// 0 is passed as the fallback scalar, and the result is read as a Number.
		Object result = executeQueryScalar( connection.getConnection(), query, 0 );
		return ((Number)result).intValue();
	}

	public IQueryResultStream queryArchivableVersions( int maxResults, Date thresholdDate )
	{
		String query = getArchiveQuery(thresholdDate, false);

		IDatabaseDialect dialect = connection.getDialect();
		// maxResults is not applied; the dialect's maximum limit is used instead.
		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), query );
	}

	/**
	 * Builds the query for content hashes referenced by versions in reviewed changelists, either
	 * as a version's own content or as its previous version's content. A hash is excluded if any
	 * of the derived tables a to e finds it after the threshold. a and b cover reviews created
	 * after it, c and d cover review activity started after it, and e covers changelists dated
	 * after it. Each LEFT JOIN followed by IS NULL keeps only hashes that none of them matched.
	 * countOnly changes only the select list, so the count equals the number of rows the other
	 * form returns.
	 */
	private String getArchiveQuery( Date thresholdDate, boolean countOnly )
	{
		IDatabaseDialect dialect = connection.getDialect();

		String jrcTable = dialect.getNormalizedTableName( "joinreviewchangelist" );

		/*
							  SELECT DISTINCT v.version_contentmd5
							  FROM version v
							  INNER JOIN
								( SELECT DISTINCT cv.version_contentmd5 current_md5, pv.version_contentmd5 previous_md5
								  FROM version cv
								  LEFT OUTER JOIN version pv
								  ON cv.version_prevversionid = pv.version_id
								  INNER JOIN joinreviewchangelist j
								  ON cv.version_changelistid = j.joinreviewchangelist_changelistid
								) reviewed_versions
							  ON v.version_contentmd5 = reviewed_versions.current_md5
							  OR v.version_contentmd5 = reviewed_versions.previous_md5
		 */

		StringBuilder query = new StringBuilder( BIG_BUFFER_LENGTH );

		if(countOnly)
			query.append( "SELECT COUNT( DISTINCT v.version_contentmd5 ) FROM version v \n" );
		else
			query.append( "SELECT DISTINCT v.version_contentmd5 FROM version v \n" );

		query.append( " INNER JOIN ( \n" );
		query.append( "  SELECT DISTINCT cv.version_contentmd5 current_md5, pv.version_contentmd5 previous_md5 \n" );
		query.append( "  FROM version cv \n" );
		query.append( "  LEFT OUTER JOIN version pv \n" );
		query.append( "  ON cv.version_prevversionid = pv.version_id \n" );
		query.append( "  INNER JOIN " + jrcTable + " j \n" );
		query.append( "  ON cv.version_changelistid = j." + jrcTable + "_changelistid \n" );
		query.append( " ) reviewed_versions \n" );
		query.append( " ON (v.version_contentmd5 = reviewed_versions.current_md5 \n" );
		query.append( "     OR " );
		// previous_md5 is null when the current version has no previous version (left outer join).
		// For those rows this arm of the OR matches nothing, and only current_md5 can match.
		query.append( dialect.getStringComparisonExpression( "v.version_contentmd5", "=", "reviewed_versions.previous_md5" ) );
		query.append( "\n" );
		query.append( "  ) \n" );

		// The letters a to e name the derived tables joined at this level. The activity alias "a"
		// inside c and d is scoped to its own subquery and does not clash with derived table a.
		query.append( " LEFT JOIN (\n" ); // a
		query.append( "  SELECT DISTINCT v.version_contentmd5 FROM\n" );
		query.append( "   version v\n" );
		query.append( "   INNER JOIN " + jrcTable + " j ON v.version_changelistid = j." + jrcTable + "_changelistid\n" );
		query.append( "   INNER JOIN review r ON j." + jrcTable + "_reviewid = r.review_id\n" );
		query.append( "  WHERE\n" );
		query.append( "   r.review_creationdate > " ).append( dialect.getDatetimeConstant( thresholdDate ) )
				.append( " ) a\n" );
		query.append( " ON v.version_contentmd5 = a.version_contentmd5\n" );

		query.append( " LEFT JOIN (\n" ); //b
		query.append( "  SELECT DISTINCT vp.version_contentmd5 FROM\n" );
		query.append( "   version vp\n" );
		query.append( "   INNER JOIN version vc ON vc.version_prevversionid = vp.version_id\n" );
		query.append( "   INNER JOIN " + jrcTable + " j ON vc.version_changelistid = j." + jrcTable + "_changelistid\n" );
		query.append( "   INNER JOIN review r ON j." + jrcTable + "_reviewid = r.review_id\n" );
		query.append( "  WHERE\n" );
		query.append( "   r.review_creationdate > " ).append( dialect.getDatetimeConstant( thresholdDate ) )
				.append( ") b\n" );
		query.append( " ON v.version_contentmd5 = b.version_contentmd5\n" );

		query.append( " LEFT JOIN (\n" ); // c
		query.append( "  SELECT DISTINCT v.version_contentmd5 FROM\n" );
		query.append( "   version v\n" );
		query.append( "   INNER JOIN " + jrcTable + " j ON v.version_changelistid = j." + jrcTable + "_changelistid\n" );
		query.append( "   INNER JOIN activity a ON j." + jrcTable + "_reviewid = a.activity_reviewid\n" );
		query.append( "  WHERE a.activity_startsecs > " )
				.append( dialect.getLongConstant( thresholdDate.getTime() / 1000 ) ).append( ") c\n" );
		query.append( " ON v.version_contentmd5 = c.version_contentmd5\n" );

		query.append( " LEFT JOIN (\n" ); // d
		query.append( "  SELECT DISTINCT vp.version_contentmd5 FROM\n" );
		query.append( "   version vp\n" );
		query.append( "   INNER JOIN version vc ON vc.version_prevversionid = vp.version_id\n" );
		query.append( "   INNER JOIN " + jrcTable + " j ON vc.version_changelistid = j." + jrcTable + "_changelistid\n" );
		query.append( "   INNER JOIN activity a ON j." + jrcTable + "_reviewid = a.activity_reviewid\n" );
		query.append( "  WHERE a.activity_startsecs > " )
				.append( dialect.getLongConstant( thresholdDate.getTime() / 1000 ) ).append( ") d\n" );
		query.append( " ON v.version_contentmd5 = d.version_contentmd5\n" );

		query.append( " LEFT JOIN (\n" ); // e
		query.append( "  SELECT DISTINCT v.version_contentmd5 FROM\n" );
		query.append( "   version v\n" );
		query.append( "   INNER JOIN changelist c ON v.version_changelistid = c.changelist_id \n" );
		query.append( "  WHERE\n" );
		query.append( "   c.changelist_date > " )
				.append( dialect.getDatetimeConstant( thresholdDate ) ).append( ") e\n" );
		query.append( " ON v.version_contentmd5 = e.version_contentmd5\n" );

		query.append( " WHERE\n" );
		query.append( "  a.version_contentmd5 IS NULL AND\n" );
		query.append( "  b.version_contentmd5 IS NULL AND\n" );
		query.append( "  c.version_contentmd5 IS NULL AND\n" );
		query.append( "  d.version_contentmd5 IS NULL AND\n" );
		query.append( "  e.version_contentmd5 IS NULL\n" );

		return query.toString();
	}

	public Integer queryLastCommentInConversation( Integer reviewId, Integer versionId, Integer lineNumber )
	{
		return storedProcsByQueryInterface.queryLastCommentInConversation( reviewId, versionId, lineNumber );
	}

	public Number queryNumRows( String clazz )
	{
		String tableNameRoot = connection.getDialect().getNormalizedTableName( clazz );
		return (Number)executeQueryScalar( connection.getConnection(), "SELECT COUNT(*) FROM " + tableNameRoot, 0 );
	}

	public Number queryMinId( String clazz )
	{
		String tableNameRoot = connection.getDialect().getNormalizedTableName( clazz );
		String tableFieldName = connection.getDialect().getNormalizedTableNameForFields( clazz );
		// The id column is found by convention, as the normalized field prefix followed by "_id".
		String id_field = tableFieldName + "_id";

		return (Number)executeQueryScalar( connection.getConnection(), "SELECT MIN(" + id_field + ") FROM "
				+ tableNameRoot,
				0 );
	}

	public Number queryMaxId( String clazz )
	{
		String tableNameRoot = connection.getDialect().getNormalizedTableName( clazz );
		String tableFieldName = connection.getDialect().getNormalizedTableNameForFields( clazz );
		String id_field = tableFieldName + "_id";

		return (Number)executeQueryScalar( connection.getConnection(), "SELECT MAX(" + id_field + ") FROM "
				+ tableNameRoot,
				0 );
	}

	public IQueryResultStream querySearchReviewText( int maxResults, String substring )
	{
		return storedProcsByQueryInterface.querySearchReviewText(maxResults, substring);
	}

	public IQueryResultStream querySearchVersionText( int maxResults, String substring, boolean mustHaveReview )
	{
		return storedProcsByQueryInterface.querySearchVersionText(maxResults, substring, mustHaveReview);
	}

	public IQueryResultStream querySearchChangelistText( int maxResults, String substring, boolean mustHaveReview )
	{
		return storedProcsByQueryInterface.querySearchChangelistText(maxResults, substring, mustHaveReview);
	}

	public IQueryResultStream querySearchCommentText( int maxResults, String substring )
	{
		return storedProcsByQueryInterface.querySearchCommentText(maxResults, substring);
	}

	public IQueryResultStream querySearchDefectText( int maxResults, String substring )
	{
		return storedProcsByQueryInterface.querySearchDefectText(maxResults, substring);
	}

	public IQueryResultStream querySearchMetaDataString( int maxResults, Class targetDataClass, String category, String title, String substring )
	{
		return storedProcsByQueryInterface.querySearchMetaDataString(maxResults, targetDataClass, category, title, substring);
	}

	public IQueryResultStream querySearchMetaDataBigString( int maxResults, Class targetDataClass, String category, String title, String substring )
	{
		return storedProcsByQueryInterface.querySearchMetaDataBigString(maxResults, targetDataClass, category, title, substring);
	}

	public IQueryResultStream querySearchMetaDataSelect( int maxResults, Class targetDataClass, String category, String title, String substring )
	{
		return storedProcsByQueryInterface.querySearchMetaDataSelect(maxResults, targetDataClass, category, title, substring);
	}

	public IQueryResultStream queryLocalFilePaths( int maxResults, Integer reviewId, String hostGuid )
	{
		return storedProcsByQueryInterface.queryLocalFilePaths( maxResults, reviewId, hostGuid );
	}

	public IQueryResultStream queryAssignmentDataForActionItems( int maxResults, Integer userId )
	{
		return storedProcsByQueryInterface.queryAssignmentDataForActionItems( maxResults, userId );
	}

	/**
	 * Each UPDATE matches on the type code and the old title, and sets a new title. After one run
	 * the old titles are gone, so a second run changes no rows. The four statements touch disjoint
	 * rows, so their order does not matter.
	 */
	public void upgradeDatabaseVersion2ToVersion3()
	{
		IDatabaseDialect dialect = connection.getDialect();
		String metadatadescriptionTable = dialect.getNormalizedTableName( "metadatadescription" );

		String sql;

		sql = new StringBuilder()
				.append( "UPDATE " ).append( metadatadescriptionTable ).append( " SET " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "Severity" ) ).append( ", " )
				.append( "metadatadescription_seq" ).append( '=' ).append( dialect.getIntegerConstant( 1 ) )
				.append( " WHERE " )
				.append( "metadatadescription_type" ).append( '=' ).append( dialect.getStringConstant( "B" ) )
				.append( " AND " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "defectSeverity" ) )
				.toString();
		executeQueryIgnoreResult( connection.getConnection(), sql );

		sql = new StringBuilder()
				.append( "UPDATE " ).append( metadatadescriptionTable ).append( " SET " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "Type" ) ).append( ", " )
				.append( "metadatadescription_seq" ).append( '=' ).append( dialect.getIntegerConstant( 2 ) )
				.append( " WHERE " )
				.append( "metadatadescription_type" ).append( '=' ).append( dialect.getStringConstant( "B" ) )
				.append( " AND " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "defectType" ) )
				.toString();
		executeQueryIgnoreResult( connection.getConnection(), sql );

		sql = new StringBuilder()
				.append( "UPDATE " ).append( metadatadescriptionTable ).append( " SET " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "Purpose" ) ).append( ", " )
				.append( "metadatadescription_seq" ).append( '=' ).append( dialect.getIntegerConstant( 1 ) )
				.append( " WHERE " )
				.append( "metadatadescription_type" ).append( '=' ).append( dialect.getStringConstant( "S" ) )
				.append( " AND " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "reviewPurpose" ) )
				.toString();
		executeQueryIgnoreResult( connection.getConnection(), sql );

		sql = new StringBuilder()
				.append( "UPDATE " ).append( metadatadescriptionTable ).append( " SET " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "Overview" ) ).append( ", " )
				.append( "metadatadescription_seq" ).append( '=' ).append( dialect.getIntegerConstant( 2 ) )
				.append( " WHERE " )
				.append( "metadatadescription_type" ).append( '=' ).append( dialect.getStringConstant( "T" ) )
				.append( " AND " )
				.append( "metadatadescription_title" ).append( '=' ).append( dialect.getStringConstant( "reviewOverview" ) )
				.toString();
		executeQueryIgnoreResult( connection.getConnection(), sql );
	}

	/*************************************************************************/
	/* Provide statement that migrates the whole database to current version */
	/* the statement are grouped by the introduced database version          */
	/*************************************************************************/


	//
	// Add validator column to the metadata description
	//
	public void upgradeDatabaseVersion3ToVersion4(Engine e)
			throws CollaboratorDatabaseException {

		// This call passes the data object class where the other column additions pass a value
		// type.
		Class classMetaDataDescriptionData = Engine
				.getDataObjectClass("com.welvitro.ccollab.datamodel.MetaDataDescriptionData");

		IDatabaseDialect dialect = connection.getDialect();
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(
				"metadatadescription", "validator",
				classMetaDataDescriptionData,
				null, ""
		));

	}

	//
	// Create indexes on the version content md5 and previous version id
	//
	public void upgradeDatabaseVersion4ToVersion5() {
		IDatabaseDialect dialect = connection.getDialect();

		String versionTable = dialect.getNormalizedTableName("version");
		String sql = "CREATE INDEX version_contentmd5 ON " + versionTable + " ( version_contentmd5 )";
		executeQueryIgnoreResult(connection.getConnection(), sql);

		sql = "CREATE INDEX version_prevversionid ON " + versionTable + " ( version_prevversionid )";
		executeQueryIgnoreResult(connection.getConnection(), sql);
	}


	//
	// Add cancelled phase
	//
	public void upgradeDatabaseVersion6ToVersion7() throws CollaboratorDatabaseException {
		IDatabaseDialect dialect = connection.getDialect();

		String phaseTable = dialect.getNormalizedTableName("phase");
		String phaseTableForFields = dialect.getNormalizedTableNameForFields("phase");
		String idField = dialect.getNormalizedFieldName(phaseTableForFields, "id");
		String titleField = dialect.getNormalizedFieldName(phaseTableForFields, "title");

		String titleConstant = dialect.getStringConstant("Cancelled");

		try {
			// Only the title is inserted. The id column is named so the insert can return the
			// generated id.
			connection.executeInsertStatement(phaseTable, idField,
					Strings.substitute("INSERT INTO {0} ({1}) VALUES ({2})",
							new String[]{
							phaseTable,
							titleField,
							titleConstant
							}
					), false
			);
		} catch (SQLException e) {
			// Any SQL failure stops the upgrade as a CollaboratorDatabaseException.
			log.fatal("Could not upgrade from database version 6 to 7", e);
			throw new CollaboratorDatabaseException(e);
		}

	}

	//
	// Add localFilePath to the version.
	//
	public void upgradeDatabaseVersion7ToVersion8() throws CollaboratorDatabaseException {

		IDatabaseDialect dialect = connection.getDialect();

        String sql[] = dialect.getSqlAddColumn("version", "localFilePath", String.class, null, "");
        executeQueryIgnoreResult(connection.getConnection(),sql);

	}

	//
	// Add hostGuid to the ChangeList
	//
	public void upgradeDatabaseVersion8ToVersion9() throws CollaboratorDatabaseException {

		IDatabaseDialect dialect = connection.getDialect();

        String sql[] = dialect.getSqlAddColumn("changelist", "hostGuid", String.class, null, "");
        executeQueryIgnoreResult(connection.getConnection(),sql);

	}


	//
	// Add customFieldTemplateId to the Review
	//
	public void upgradeDatabaseVersion11ToVersion12() {

		IDatabaseDialect dialect = connection.getDialect();

		// Existing reviews get "1" for the new column.
		String sql[] = dialect.getSqlAddColumn("review", "customFieldTemplateId", Integer.class, null, "1");
		executeQueryIgnoreResult(connection.getConnection(), sql);

	}

	//
	// Add initials to the user, unless the column already exists.
	//
	public void upgradeDatabaseVersion13ToVersion14() {

		IDatabaseDialect dialect = connection.getDialect();
		String normalizedUserTable = dialect.getNormalizedTableName("user");
		// This check lets the step run again on a database that already has the column.
		if (containsColumn(connection.getConnection(),
				normalizedUserTable, "initials")) {

			return;
		}

		{
			String[] sql = dialect.getSqlAddColumn("user", "initials", String.class,
					null, "");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Resize metadata description, review rule template and role template columns
	//
	public void upgradeDatabaseVersion15ToVersion16() {

		IDatabaseDialect dialect = connection.getDialect();

		// The text columns are resized to at most 255 characters.
		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("metadatadescription", "category", String.class, new DataValidator(0, 255))
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("metadatadescription", "title", String.class, new DataValidator(0, 255))
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("review", "ruleTemplate", String.class, new DataValidator(0, 255))
		);

		// The role template column gets a minimum of 2 and its own validator flag.
		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("role", "template", String.class, new DataValidator(2, 255, true))
		);
	}

	//
	// Add new role field
	//
	public void upgradeDatabaseVersion16ToVersion17() {
		IDatabaseDialect dialect = connection.getDialect();

		// The column is added only when missing. Existing roles get "Y".
		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("role"), "invitedBackOnComment")) {

			String sql[] = dialect.getSqlAddColumn("role", "invitedBackOnComment", Character.class, null, "Y");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Add new role field for allowing users to modify review data
	//
	public void upgradeDatabaseVersion17ToVersion18() {
		IDatabaseDialect dialect = connection.getDialect();

		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("role"), "allowedToModifyReviewData")) {

			String sql[] = dialect.getSqlAddColumn("role", "allowedToModifyReviewData", Character.class, null, "Y");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Reset the line number of comments and defects not attached to a version.
	//
	public void upgradeDatabaseVersion18ToVersion19() {
		IDatabaseDialect dialect = connection.getDialect();

		String commentTableName = dialect.getNormalizedTableName("comment");
		String commentTableForFields = dialect.getNormalizedTableNameForFields("comment");
		String defectTableName = dialect.getNormalizedTableName("defect");
		String defectTableNameForFields = dialect.getNormalizedTableNameForFields("defect");
		executeQueryIgnoreResult(connection.getConnection(),
				Strings.substitute("UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0", new String[]{commentTableName, commentTableForFields})
		);
		executeQueryIgnoreResult(connection.getConnection(),
				Strings.substitute("UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0", new String[]{defectTableName, defectTableNameForFields})
		);
	}

	//
	// Remove duplicate character rows of the template custom fields, keeping the lowest id.
	//
	public void upgradeDatabaseVersion19ToVersion20() {

		IDatabaseDialect dialect = connection.getDialect();

		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mddFieldId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		String mddFieldCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";
		String mddFieldType = dialect.getNormalizedTableNameForFields("metadatadescription") + "_type";
		String mdvcTable = dialect.getNormalizedTableName("metadatavaluecharacter");
		String mdvcFieldId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_id";
		String mdvcFieldFieldId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_fieldid";
		String mdvcFieldTargetId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_targetid";

		// Exactly two descriptions are expected. Any third row is ignored. With fewer than two,
		// read() returns null at the end of the results, and the cast on the missing row fails.
		int[] mddFieldIds = new int[2];
		{
			ResultSetQueryResultIterator rsIter = executeQuery(connection.getConnection(), 50,
					"SELECT " + mddFieldId + " FROM " + mddTable +
							" WHERE " + mddFieldCategory + "=" + dialect.getStringConstant("TemplateCustomFields") +
							" AND " + mddFieldType + "=" + dialect.getStringConstant("L"));
			try {
				mddFieldIds[0] = ((Number) rsIter.read()[0]).intValue();
				mddFieldIds[1] = ((Number) rsIter.read()[0]).intValue();
			} finally {
				rsIter.close();
			}
		}
		log.info("Identified MDD ID's for template meta-data sets: " + mddFieldIds[0] + "," + mddFieldIds[1]);

		int[] mdvcLowestIds = new int[2];
		for (int k = 0; k < 2; ++k) {
			// A minimum is found for both fields before anything is deleted. If a field has no
			// character rows, the fallback of -1 is used, and the DELETE below then has no rows to
			// remove.
			mdvcLowestIds[k] = ((Number) executeQueryScalar(connection.getConnection(),
					"SELECT MIN(" + mdvcFieldId + ") FROM " + mdvcTable + " WHERE " + mdvcFieldFieldId + "=" + dialect.getIntegerConstant(mddFieldIds[k]) +
							" AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant(0), -1)).intValue();
			log.info("For field " + mddFieldIds[k] + ": first character row is ID " + mdvcLowestIds[k]);
		}

		// Only rows with target id 0 and an id above the minimum are deleted, so the lowest-id row
		// of each field survives.
		for (int k = 0; k < 2; ++k) {
			executeQueryIgnoreResult(connection.getConnection(),
					"DELETE FROM " + mdvcTable +
							" WHERE " + mdvcFieldFieldId + "=" + dialect.getIntegerConstant(mddFieldIds[k]) +
							" AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant(0) +
							" AND " + mdvcFieldId + ">" + dialect.getIntegerConstant(mdvcLowestIds[k]));
		}
	}

	public void upgradeDatabaseVersion20ToVersion21() {

		IDatabaseDialect dialect = connection.getDialect();
		String reviewTableNormalized = dialect.getNormalizedTableName("review");

		if (!containsColumn(connection.getConnection(), reviewTableNormalized, "deadline")) {
			// Existing reviews get Engine.MIN_DATABASE_DATE as their deadline.
			String sql[] = dialect.getSqlAddColumn("review", "deadline", Date.class, null, Engine.MIN_DATABASE_DATE);
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	public void upgradeDatabaseVersion23ToVersion24() {

		IDatabaseDialect dialect = connection.getDialect();

		// Negative line numbers down to -256 are allowed. Comments use -1 to mark notes in the
		// step to version 35.
		DataValidator validator = new DataValidator(-256, 1000000);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("comment", "lineNumber", Integer.class, validator)
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("defect", "lineNumber", Integer.class, validator)
		);
	}

	public void upgradeDatabaseVersion24ToVersion25() {
	}

	//
	// Copy the binary file patterns into a new big string metadata field
	//
	public void upgradeDatabaseVersion25ToVersion26() {

		IDatabaseDialect dialect = connection.getDialect();

		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		String mddFieldId = mddTableForFields + "_id";
		String mddFieldTitle = mddTableForFields + "_title";

		try {
			// Nothing is created when there is no binary-file-patterns value to copy.
			String binaryFilePatterns = (String) executeMetaDataQueryScalar(connection.getConnection(),
					"System", "binary-file-patterns",
					"metadatavaluestring", null);
			if (binaryFilePatterns == null)
				return;

			Integer mddId = null;

			String mddFieldCategory = mddTableForFields + "_category";
			String mddFieldDescription = mddTableForFields + "_description";
			String mddFieldType = mddTableForFields + "_type";
			String mddFieldMin = mddTableForFields + "_min";
			String mddFieldMax = mddTableForFields + "_max";
			String mddFieldSeq = mddTableForFields + "_seq";
			String mddFieldRelated = mddTableForFields + "_related";
			String mddFieldValidator = mddTableForFields + "_validator";

			// The new description is a 'T' field in the System category with min 0 and max
			// 2000000000. That max still fits a signed 32-bit int, whose limit is 2147483647.
			mddId = connection.executeInsertStatement(mddTable, mddFieldId,
					"INSERT INTO " + mddTable + " (" +
							mddFieldTitle + ',' +
							mddFieldDescription + ',' +
							mddFieldType + ',' +
							mddFieldMin + ',' +
							mddFieldMax + ',' +
							mddFieldCategory + ',' +
							mddFieldSeq + ',' +
							mddFieldRelated + ',' +
							mddFieldValidator + ')' +
							" VALUES (" + dialect.getStringConstant("binary-file-patterns-big") + ',' +
							dialect.getStringConstant("") + ',' +
							dialect.getStringConstant('T') + ',' +
							"0" + ',' +
							"2000000000" + ',' +
							dialect.getStringConstant("System") + ',' +
							0 + ',' +
							0 + ',' +
							dialect.getStringConstant("") +
							')', false);
			// A missing generated id is reported directly. It is not an SQLException, so it passes
			// the catch below unchanged.
			if (mddId == null)
				throw new CollaboratorDatabaseException("Could not create binary-file-patterns-big MetaDataDescription", null);

			String mdvStringBigTable = dialect.getNormalizedTableName("metadatavaluestringbig");
			String mdvStringBigTableForFields = dialect.getNormalizedTableNameForFields("metadatavaluestringbig");
			String mdvStringBigFieldId = mdvStringBigTableForFields + "_id";
			String mdvStringBigFieldValue = mdvStringBigTableForFields + "_value";
			String mdvStringBigFieldTargetId = mdvStringBigTableForFields + "_targetId";
			String mdvStringBigFieldFieldId = mdvStringBigTableForFields + "_fieldId";
			// The copied value is linked to the new description through its id, with target id 0.
			dialect.executeInsertWithAutoIncrementId(connection,
					mdvStringBigTable, mdvStringBigFieldId,
					"INSERT INTO " + mdvStringBigTable + " (" +
							mdvStringBigFieldFieldId + ',' +
							mdvStringBigFieldValue + ',' +
							mdvStringBigFieldTargetId + ')' +
							" VALUES (" + mddId + ',' +
							dialect.getStringConstant(binaryFilePatterns) + ',' +
							0 + ')');
		} catch (SQLException e) {
			log.fatal("Could not upgrade from database version 25 to 26", e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	public void upgradeDatabaseVersion26ToVersion27() {
		IDatabaseDialect dialect = connection.getDialect();
		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("user"), "guid")) {

			// The guid column is limited to 32 characters.
			DataValidator validator = new DataValidator(
					0,
					32,
					8
			);

			String sql[] = dialect.getSqlAddColumn("user", "guid", String.class, validator, "");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	public void upgradeDatabaseVersion27ToVersion28() {
	}

	public void upgradeDatabaseVersion29ToVersion30() {
		// Do nothing
	}

	//
	// Create the indexes asked for by field validators, ignoring missing tables and existing indexes
	//
	public void upgradeDatabaseVersion30ToVersion31() {
		final IDatabaseDialect dialect = connection.getDialect();
		// An index is created only for fields that ask for one and that exist at version 30.
		for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
			for (DataFieldInfo field : Engine.getFields(clazz)) {
				if (field.getValidator() != null && field.getValidator().shouldIndex) {
					if (field.isPresentWhen(30)) {
						// The full class name is passed to the dialect to get the field prefix.
						String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
						String addIndexSql = dialect.getSqlAddIndex(tableBase, field.getName(), field.getValidator());
						try {
							executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
						} catch (CollaboratorDatabaseException cde) {
							Throwable t = cde.getCause();
							if (t instanceof SQLException && dialect.isErrorTableDoesNotExist((SQLException) t)) {
								log.debug("Table did not exist when upgrading: " + clazz.getName());
							} else if (t instanceof SQLException && dialect.isErrorDuplicateIndexName(t)) {
								log.debug("Index already exists.  Ignoring.");
							} else
								throw cde;
						}
					}
				}
			}
		}
	}

	public void upgradeDatabaseVersion31ToVersion32() {
		upgradeDatabaseVersion31Resequencer("AdminReviewFields");
		upgradeDatabaseVersion31Resequencer("AdminDefectFields");
	}

	//
	// Renumber the sequence of the category's fields from 0, skipping those outside 0..99998
	//
	private void upgradeDatabaseVersion31Resequencer(String metaDataCategory) {
		final IDatabaseDialect dialect = connection.getDialect();
		final String mddTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		final String mddFieldId = mddTableForFields + "_id";
		final String mddFieldSeq = mddTableForFields + "_seq";
		final List<Integer> mddIds = new ArrayList<>();
		IQueryResultStream itr = executeQuery(connection.getConnection(), MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, getDropdownValueQueryPre512(metaDataCategory, true));
		try {
			Object[] row;
			while ((row = itr.read()) != null) {
				Integer rowId = dialect.convertSqlToInteger(row[0]);
				Integer seqNo = dialect.convertSqlToInteger(row[5]);
				// Rows whose sequence lies outside 0..99998 keep their value and are left out of
				// the renumbering. For example, seqs 3, 7, 99999, 10 become 0, 1, 99999, 2,
				// following the query's row order.
				if (seqNo >= 0 && seqNo < 99999)
					mddIds.add(rowId);
			}
		} finally {
			itr.close();
		}
		int startingSequenceNumber = 0;
		for (final Integer mddId : mddIds) {
			executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + mddTable +
					" SET " + mddTable + '.' + mddFieldSeq + '=' + (startingSequenceNumber++) +
					" WHERE " + mddTable + '.' + mddFieldId + '=' + mddId);
		}
	}

	public void upgradeDatabaseVersion32ToVersion33() {
		final IDatabaseDialect dialect = connection.getDialect();

		final String tableVersion = dialect.getNormalizedTableName("version");
		boolean alreadyVersion33Upgraded = containsColumn(connection.getConnection(), tableVersion, "localType");
		if (!alreadyVersion33Upgraded) {
			// Existing versions get the UNKNOWN file source code.
			String sql[] = dialect.getSqlAddColumn("version", "localType", Character.class, null,
					FileSource.UNKNOWN.getCharCode());
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}

		final String fieldLocalType = dialect.getNormalizedTableNameForFields("version") + "_localtype";
		// This runs whether or not the column was just added. Every version row ends up with the
		// UNKNOWN code, including on a rerun.
		final String constFileUnknown = dialect.getStringConstant(FileSource.UNKNOWN.getCharCode().charValue());
		final String sql = "UPDATE " + tableVersion + " SET " + fieldLocalType + "=" + constFileUnknown;
		executeQueryIgnoreResult(connection.getConnection(), sql);
	}

	public void upgradeDatabaseVersion33ToVersion34() {
		// Do nothing
	}

	//
	// Add a type to comments and classify the existing ones by their text
	//
	public void upgradeDatabaseVersion34ToVersion35() {
		final IDatabaseDialect dialect = connection.getDialect();
		final String text = dialect.getNormalizedTableNameForFields("comment") + "_text";
		final String lineNumber = dialect.getNormalizedTableNameForFields("comment") + "_linenumber";
		boolean alreadyVersion35Upgraded = containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("comment"), "type");

		// The type column is added only when missing. Existing comments default to USER before the
		// reclassification below.
		if (!alreadyVersion35Upgraded) {
			String sql[] = dialect.getSqlAddColumn("comment", "type", String.class, new DataValidator(4, 4), "USER");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}

		// Comment types are four characters long to fit the validator above. Note comments are
		// identified by line number -1, which the step to version 24 allowed by widening the range
		// to -256.
		updateCommentTypeByContent("NOTE", lineNumber + "=" + dialect.getIntegerConstant(-1));
		// Patterns without % must match the whole comment text. The asterisks are literal
		// characters in LIKE.
		updateCommentTypeByContent("ACPT", text + " LIKE " + dialect.getStringConstant("** Accepted **"));
		updateCommentTypeByContent("MRED", text + " LIKE " + dialect.getStringConstant("**marked as read**"));
		updateCommentTypeByContent("UPLD", text + " LIKE " + dialect.getStringConstant("** New version uploaded **"));
		// "D%" matches any defect number after the D, and ": %" requires some text after the
		// colon.
		updateCommentTypeByContent("DNEW", text + " LIKE " + dialect.getStringConstant("Created Defect D%: %"));
		updateCommentTypeByContent("DCHG", text + " LIKE " + dialect.getStringConstant("Updated Defect D%: %"));
		updateCommentTypeByContent("DDEL", text + " LIKE " + dialect.getStringConstant("** Defect D% deleted **"));
		updateCommentTypeByContent("DMFX", text + " LIKE " + dialect.getStringConstant("Marked defect fixed: D%"));
		updateCommentTypeByContent("DMOP", text + " LIKE " + dialect.getStringConstant("Marked defect open: D%"));
		// Two different texts map to the same DMOP type, so both calls are needed.
		updateCommentTypeByContent("DMOP", text + " LIKE " + dialect.getStringConstant("No longer tracked externally: D%"));
		updateCommentTypeByContent("DMEX", text + " LIKE " + dialect.getStringConstant("Tracked externally: D% as %"));
	}

    /**
     * Sets the type of every comment matching the given SQL condition to the given type code.
     * @param typeCode the new comment type code
     * @param where the SQL condition selecting the comments
     */
    private void updateCommentTypeByContent(String typeCode, String where) {
        IDatabaseDialect dialect = connection.getDialect();
        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        String sqlTypeConstant = dialect.getStringConstant(typeCode);
        
        // The where text is added as it stands, so the caller must pass a complete SQL condition.
        // typeCode is quoted by the dialect.
        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlTypeConstant + " WHERE " + where);
    }
    
    /**
     * 3.5 to 3.6 upgrade. Any DEDT comments are changed to DCHG comments.
     */
    public void upgradeDatabaseVersion35ToVersion36() {
        IDatabaseDialect dialect = connection.getDialect();
        
        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        String sqlWrongCode = dialect.getStringConstant("DEDT");
        String sqlRightCode = dialect.getStringConstant("DCHG");
        // The dialect builds the string comparison, so its syntax matches the database.
        String sqlFieldIsWrong = dialect.getStringComparisonExpression(fieldType, "=", sqlWrongCode);
        
        // After one run no DEDT rows are left, so running it again changes nothing.
        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldIsWrong);
    }
    
    public void upgradeDatabaseVersion36ToVersion37() {
        IDatabaseDialect dialect = connection.getDialect();
        
        String privateFieldName = "privateView";
        
        // First, add a new 'privateView' column to the review table
        String sqlTableReview = dialect.getNormalizedTableName("review");
        String sqlReviewId    = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), "id");
        String sqlReviewPrivate = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), privateFieldName);
        // The guard lets the step run again without adding the column twice. The default 'N'
        // leaves every existing review non-private. The flag update below runs whether or not the
        // column was just added.
        if (! containsColumn(connection.getConnection(), sqlTableReview, privateFieldName)) {
            String sql[] = dialect.getSqlAddColumn("review", privateFieldName, Character.class, null, "N");
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
        
        // Now set the privateView flag to 'Y' for all reviews whose 'Restricted' metadata value is 'Y'.
        
        // The resulting query will be something like:
        // SELECT     targetid
        // FROM         <SB>metadatadescription, <SB>metadatavaluecharacter
        // WHERE     <SB>metadatadescription.category = 'ReviewInternalFields'
        // AND <SB>metadatadescription.title = 'Restricted'
        // AND <SB>metadatavaluecharacter.fieldid = <SB>metadatadescription.id
        // AND <SB>metadatavaluecharacter.value = 'Y'
        
        String sqlMddTable      = dialect.getNormalizedTableName("metadatadescription");
        String sqlMddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");
        String sqlMddCategory   = dialect.getNormalizedFieldName(sqlMddFieldTable, "category");
        String sqlMddTitle      = dialect.getNormalizedFieldName(sqlMddFieldTable, "title");
        String sqlMddId         = dialect.getNormalizedFieldName(sqlMddFieldTable, "id");
    
        String sqlMddCharValueTable      = dialect.getNormalizedTableName("metadatavaluecharacter");
        String sqlMddCharValueFieldTable = dialect.getNormalizedTableNameForFields("metadatavaluecharacter");
        String sqlMddCharValueFieldId    = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "fieldid");
        String sqlMddCharValueTargetId   = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "targetid");
        String sqlMddCharValue           = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "value");
        
        String sqlIsCategory     = dialect.getStringComparisonExpression(sqlMddCategory, "=", dialect.getStringConstant("ReviewInternalFields"));
        String sqlIsTitle        = dialect.getStringComparisonExpression(sqlMddTitle,    "=", dialect.getStringConstant("Restricted"));
        // The ids are integers, so a plain '=' is used here instead of the dialect's string
        // comparison.
        String sqlIsValueField   = sqlMddCharValueFieldId + '=' + sqlMddId;
        String sqlIsValueY       = dialect.getStringComparisonExpression(sqlMddCharValue,"=", dialect.getStringConstant('Y'));
        
        String query = "SELECT " + sqlMddCharValueTargetId + " FROM " + sqlMddTable + ", " + sqlMddCharValueTable +
               " WHERE " + sqlIsCategory + " AND " + sqlIsTitle + " AND " + sqlIsValueField + " AND " + sqlIsValueY;
        
        // Takes at most 1000000 review ids from column 0.
        List<Integer> reviewIds = QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 1000000, query)); 
        log.info(reviewIds.size() + " reviews have 'private' meta-data: " + Strings.getDebugString(reviewIds));
        
        // updateOrDeleteRowsByIds fills {0} with the review ids.
        int numRowsAffected = updateOrDeleteRowsByIds("UPDATE " + sqlTableReview + " SET " + sqlReviewPrivate + "=" + dialect.getStringConstant('Y') + " WHERE " + sqlReviewId + " IN ( {0} )", reviewIds);
        log.info("Updated " + numRowsAffected + " reviews marked 'private' in review table");
    }
    
    /**
     * Create a persisted version of AppState.
     */
    public void upgradeDatabaseVersion37ToVersion38() {
        try {
            // Creates the table for the class named "AppStateData", marked as present from version
            // 38.
            engine.getImplData().createDataClass(AppState.class.getName() + "Data", 38);
        } catch (Exception e) {
            // The failure is logged and then rethrown wrapped, so the upgrade stops at this
            // version.
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }
    
    /**
     * Create external link entities
     */
    public void upgradeDatabaseVersion38ToVersion39() {
        // The same table is created again in the 503 to 504 step, with since-version 504.
        createExternalLinksTable(39);
    }

    /**
     * Creates the review creator and phase indices.
     */
    public void upgradeDatabaseVersion39ToVersion40() {
        createReviewCreatorAndPhaseIndices();
    }

    /**
     * Removes duplicate logins from the database.
     */
    public void upgradeDatabaseVersion40ToVersion41() {
        cleanUpDuplicateLogins();
    }
    
    /**
     * Migrates Role 'defect' permissions from 'X','N','F','Y'
     * to separate own and other privileges.
     * These are as follows (old code->new (own privs),new (other privs)):
     * 'X'->'N','N' (Can't do anything)
     * 'N'->'D','N' 
     * 'F'->'M','M' (Modify)
     * 'Y'->'D','D'
     */
    public void upgradeDatabaseVersion41ToVersion42() {
        IDatabaseDialect dialect = getDatabaseDialect();
        String table = dialect.getNormalizedTableName("Role");
        String tableForFields = dialect.getNormalizedTableNameForFields("Role");
        String canMarkDefectsFixed = dialect.getNormalizedFieldName(tableForFields, "canMarkDefectsFixed");
        // Once canMarkDefectsFixed has been dropped, the migration has already run, so returning
        // here keeps a repeat run from adding the columns twice.
        if(!containsColumn(connection.getConnection(), table, canMarkDefectsFixed)) {
            return;
        }
        
        // Add the new columns
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "ownDefectPrivileges", Character.class, new DataValidator(1,1).setSince(42), Character.valueOf('D')));
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "otherDefectPrivileges", Character.class, new DataValidator(1,1).setSince(42), Character.valueOf('D')));
        String ownDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "ownDefectPrivileges");
        String otherDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "otherDefectPrivileges");
        
        // Set appropriate values in new columns
        String update = new StringBuilder("UPDATE ").append(table)
                .append(" SET ").append(ownDefectPrivileges).append('=').append("{1}")
                .append(',').append(otherDefectPrivileges).append('=').append("{2}")
                .append(" WHERE ").append("{0}")
                .toString();
        String codeNone = dialect.getStringConstant('N');
        String codeModify = dialect.getStringConstant('M');
        String codeDelete = dialect.getStringConstant('D');
        String oldCodeNothingAllowed = dialect.getStringConstant('X');
        String oldCodeOwnOnly = dialect.getStringConstant('N');
        String oldCodeFixAny = dialect.getStringConstant('F');
        String oldCodeDeleteAny = dialect.getStringConstant('Y');
        // Every update selects rows by the old canMarkDefectsFixed column, which none of these
        // updates change, so the four can run in any order. All four must run before that column
        // is dropped at the end.
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, 
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeNothingAllowed),
                codeNone, codeNone));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeOwnOnly),
                codeDelete, codeNone));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeFixAny),
                codeModify, codeModify));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeDeleteAny),
                codeDelete, codeDelete));
        
        // Drop the old column
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(table, "canMarkDefectsFixed"));
    }

    /**
     * Adds a userid column to the review-changelist join table and fills it with the user whose login
     * matches the changelist author, falling back to the system user.
     */
    public void upgradeDatabaseVersion500ToVersion501() {
        IDatabaseDialect dialect = connection.getDialect();

        // The whole fill-in runs only when the column is being added, so a second run leaves
        // existing userid values alone.
        if (!containsColumn(connection.getConnection(), dialect.getNormalizedTableName("joinreviewchangelist"), "userid")) {
            // Add a userid column, default it to system.

            String[] sql = dialect.getSqlAddColumn("joinreviewchangelist", "userid", Integer.class, null, engine.userGetSystem().getId());
            // Existing rows take the system user id as the column default until the UPDATE below
            // replaces it.
            executeQueryIgnoreResult(connection.getConnection(), sql);

            String tableJoinReviewChangelist = dialect.getNormalizedTableName("joinreviewchangelist");
            String tableChangelist = dialect.getNormalizedTableName("changelist");
            String tableUser = dialect.getNormalizedTableName("user");

            String fieldJoinReviewChangelist = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
            String fieldChangelist = dialect.getNormalizedTableNameForFields("changelist");
            String fieldUser = dialect.getNormalizedTableNameForFields("user");

            String joinReviewChangelistUserIdColumn = dialect.getNormalizedFieldName(fieldJoinReviewChangelist, "userid");
            String joinReviewChangelistChangelistIdColumn = dialect.getNormalizedFieldName(fieldJoinReviewChangelist, "changelistid");
            String userIdColumn = dialect.getNormalizedFieldName(fieldUser, "id");
            String userLoginColumn = dialect.getNormalizedFieldName(fieldUser, "login");
            String changelistIdColumn = dialect.getNormalizedFieldName(fieldChangelist, "id");
            String changelistAuthorColumn = dialect.getNormalizedFieldName(fieldChangelist, "author");

            // Highest id of a user whose login matches the changelist author

            String queryGetUploader = "(SELECT " + dialect.getSqlMaxFunction(tableUser + '.' + userIdColumn) + " FROM " +
                            tableChangelist + " LEFT OUTER JOIN " + tableUser + " ON (" + tableChangelist + '.' + changelistAuthorColumn + " = " + tableUser + '.' + userLoginColumn + ")" +
                            " WHERE (" + tableJoinReviewChangelist + '.' + joinReviewChangelistChangelistIdColumn + " = " + tableChangelist+ '.'+changelistIdColumn+"))";

            // This is a correlated subquery, run once per join row. MAX picks the highest user id
            // when several users share the author's login. The LEFT OUTER JOIN gives null when no
            // login matches, and the null-value function then falls back to the system user id.
            executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableJoinReviewChangelist + " SET " + joinReviewChangelistUserIdColumn + " = " +
                    dialect.getSqlNullValueFunction(queryGetUploader, engine.userGetSystem().getId().toString()));
        }
    }

    /**
     * Shifts every date field present in version 501 by the negated raw offset of the system time zone.
     */
    public void upgradeDatabaseVersion501ToVersion502() {
        Connection dbConn = connection.getConnection();
        IDatabaseDialect dialect = connection.getDialect();

        // getRawOffset is in milliseconds and leaves out daylight saving. It is negated and then
        // turned into seconds. Example: a zone at UTC-5 has a raw offset of -18000000 ms, which
        // gives "18000", so 18000 seconds are added to every date.
        String offset = String.valueOf(DatabaseUtils.convertMillisToUnixSeconds(UtcDateUtils.getSystemTimeZone().getRawOffset() * -1));

        for (Class<? extends DataObjectBase<?, ?>> clazz: Engine.getAllDataClasses()) {
            String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
            String sqlTableFieldName = dialect.getNormalizedTableNameForFields(clazz.getName());

            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // Only Date fields that exist at version 501 are shifted; fields added later are
                // left alone. Nothing here records that the shift was applied, so each call shifts
                // the dates again.
                if (Date.class.equals(field.getType()) && field.isPresentWhen(501)) {
                    String sqlFieldName = dialect.getNormalizedFieldName(sqlTableFieldName, field.getName());
                    String sqlDateModification = dialect.getSqlAddSeconds(sqlFieldName, offset);

                    executeQueryIgnoreResult(dbConn, "UPDATE " + sqlTableName + " SET " + sqlFieldName + "=" + sqlDateModification);
                }
            }
        }
    }

    public void upgradeDatabaseVersion502ToVersion503() {
        createNewTable(ScmConfig.class, true, 503);
        // Existing scm rows get scmConfigId 0.
        addColumnIfNotAlreadyExists("scm", "scmConfigId", Integer.class, Scm.FIELD_VALIDATOR_SCM_CONFIG_ID, 0);
    }

    /**
     * Retries creating the external links table.
     */
    public void upgradeDatabaseVersion503ToVersion504() {
        createExternalLinksTable(504);
    }

    public void upgradeDatabaseVersion504ToVersion505() {
        // This repeats the index creation from the 39 to 40 step.
        createReviewCreatorAndPhaseIndices();
    }

    /**
     * Adds the SCM match pattern columns to the SCM configuration table.
     */
    public void upgradeDatabaseVersion505ToVersion506() {
        // Each pattern column holds up to 255 characters, and existing rows get an empty string.
        DataValidator validator = new DataValidator(0, 255).setSince(506);
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternA", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternB", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternC", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternD", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternE", String.class, validator, "");
    }

    /**
     * Recreates the Todo table.
     */
    public void upgradeDatabaseVersion506ToVersion507() {
        createNewTable(Todo.class, true, 507);
    }

    /**
     * Adds the restrict executable column to the SCM configuration table.
     */
    public void upgradeDatabaseVersion507ToVersion508() {
        DataValidator validator = new DataValidator(0, 255).setSince(508);
        addColumnIfNotAlreadyExists("scmConfig", "restrictExe", String.class, validator, "");
    }

    /**
     * Removes duplicate logins from the database.
     * This is same as the 40ToVersion 41 fix except for version number.
     */
    public void upgradeDatabaseVersion508ToVersion509() {
        // This repeats the cleanup from the 40 to 41 step.
        cleanUpDuplicateLogins();
    }

    /**
     * Add 'targetType' column to the meta data description table, specifying what types of objects it applies to.
     * Then populate the column by determining what category each data description field belongs to
     */
    public void upgradeDatabaseVersion509ToVersion510() {
        /** Mapping of entity class names to category names */
        Map<String, String[]> allCategories = new HashMap<String, String[]>();
        // Each key is the value written into targetType, and each value lists the categories that
        // get it. No category appears under two keys, so the order of the HashMap does not affect
        // which type a description row gets.
        allCategories.put("Review", new String[] {"AdminReviewFields", "ReviewInternalFields", "ReviewEnterpriseCategory"});
        allCategories.put("ReviewTemplate", new String[] {"TemplateCustomFields", "TemplateDisabledExternalLinks"});
        allCategories.put("Defect", new String[] {"AdminDefectFields", "SystemDefectFields"});
        allCategories.put("User", new String[] {"SystemUserPrefs"});
        allCategories.put("MetaDataDescription", new String[] {"ReviewCustomFieldProperties"});

        IDatabaseDialect dialect = connection.getDialect();

        // Add the column
        String rawMddTableName = "metadatadescription";
        // The limit of 30 characters fits the longest key, "MetaDataDescription", which has 19.
        addColumnIfNotAlreadyExists(rawMddTableName, "targetType",
                String.class, new DataValidator(0, 30).
                        setSince(510), "");

        // Now do the fix-up
        String mddTable = dialect.getNormalizedTableName("metadatadescription");
        String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
        String mddIdField = dialect.getNormalizedFieldName(mddTableForFields, "id");
        String mddCategoryField = dialect.getNormalizedFieldName(mddTableForFields, "category");
        String mddTypeField = dialect.getNormalizedFieldName(mddTableForFields, "type");
        String mddRelatedField = dialect.getNormalizedFieldName(mddTableForFields, "related");
        String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targetType");

        // For each category, ids are gathered from three queries into one list and then set in a
        // single update. A DataTypes header related to values in categories of two different
        // target types keeps the type of whichever entry is processed last, and HashMap iteration
        // order is not fixed.
        for (Map.Entry<String, String[]> entry: allCategories.entrySet()) {
            String targetType = entry.getKey();
            for (String category: entry.getValue()) {
                // Grab all mdd IDs for this category
                List<Integer> mddIds = new ArrayList<Integer>();
                {
                    // Reads at most 10000 rows. Column 0 is the description id.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), 10000,
                            "SELECT mdd." + mddIdField +
                                    " FROM " + mddTable + " mdd" +
                                    " WHERE " + dialect.getStringComparisonExpression("mdd." + mddCategoryField, "=", dialect.getStringConstant(category)));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        // Closing in finally releases the result stream even when read throws.
                        itr.close();
                    }
                }

                // Grab the data type header IDs whose related values belong to this category
                {
                    // Picks the DataTypes header rows (type 'H') that value rows of this category
                    // point to through related. A header with several such values is added once
                    // per value; repeated ids in the IN list do no harm.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), 10000,
                            "SELECT mddt." + mddIdField +
                            " FROM " + mddTable + " mddt, " + mddTable + " mddv" +
                            " WHERE " + dialect.getStringComparisonExpression("mddt." + mddCategoryField, "=", dialect.getStringConstant("DataTypes")) +
                            " AND " + dialect.getStringComparisonExpression("mddt." + mddTypeField, "=", dialect.getStringConstant('H')) +
                            " AND " + "mddv." + mddRelatedField + "=" + "mddt." + mddIdField +
                            " AND " + dialect.getStringComparisonExpression("mddv." + mddCategoryField, "=", dialect.getStringConstant(category)));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        itr.close();
                    }
                }

                // Grab all MDD dropdown value IDs for this category
                {
                    // Column 0 of each row from this query is taken as a description id.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, getDropdownValueQueryPre512(category, false));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        itr.close();
                    }
                }

                // Now we've got our items, apply the target type
                updateOrDeleteRowsByIds("UPDATE " + mddTable + " SET " + mddTableForFields + '.' + mddTargetTypeField + '=' + dialect.getStringConstant(targetType) +
                    " WHERE " + mddTableForFields + '.' + mddIdField + " IN ({0})", mddIds);
            }
        }
    }

    /**
     * Changes DMOP comments whose text says the item is no longer tracked externally to DMNX.
     */
    public void upgradeDatabaseVersion510ToVersion511() {
        IDatabaseDialect dialect = connection.getDialect();

        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        // Column names are built by adding "_type" and "_text" to the table's field prefix, not
        // through getNormalizedFieldName.
        String fieldText = dialect.getNormalizedTableNameForFields("comment") + "_text";
        String sqlWrongCode = dialect.getStringConstant("DMOP");
        String sqlRightCode = dialect.getStringConstant("DMNX");
        String sqlFieldMightBeWrong = dialect.getStringComparisonExpression(fieldType, "=", sqlWrongCode);
        // Both conditions must hold, so only DMOP comments that contain this text change. Once
        // changed, they no longer match, and a repeat run changes nothing.
        String sqlTextContainsNotTrackedExternally = dialect.getSqlContainsString(fieldText, "No longer tracked externally");

        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldMightBeWrong + " AND " + sqlTextContainsNotTrackedExternally);
    }

	public void upgradeDatabaseVersion511ToVersion512() {
		IDatabaseDialect dialect = connection.getDialect();

		// Collects every description row that step 2 replaces, so they are all deleted in one
		// statement at the end.
		HashSet<Integer> metaDataDescriptionIdsToDelete = new HashSet<Integer>();

		/*
		 * Step 1: Delete assigned drop-down values that do not reference a "DataTypes" item
		 */
		
		String tableMdd = dialect.getNormalizedTableName("metadatadescription");
		// Column names are the normalized table name for fields plus a suffix, so each one follows
		// the dialect's naming.
		String fieldMddType = dialect.getNormalizedTableNameForFields("metadatadescription") + "_type";
		String fieldMddId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		String fieldMddRelated = dialect.getNormalizedTableNameForFields("metadatadescription") + "_related";
		String fieldMddTitle = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";
		String fieldMddDescription = dialect.getNormalizedTableNameForFields("metadatadescription") + "_description";
		String fieldMddSeq = dialect.getNormalizedTableNameForFields("metadatadescription") + "_seq";
		String fieldMddCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";
		
		String tableMdvs = dialect.getNormalizedTableName("metadatavaluestring");
		String fieldMdvsId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_id";
		String fieldMdvsValue = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_value";
		String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_fieldid";
		
		String tableItem = dialect.getNormalizedTableName("metadataselectitem");
		String fieldItemId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
		String fieldItemSeq = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_seq";
		String fieldItemEnabled = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_enabled";
		String fieldItemTitle = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_title";
		String fieldItemDescription = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_description";
		String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";

		// 'B' marks drop-down field definitions and 'S' marks their items in the description
		// table, as the queries in step 2 use them.
		String sqlConstantB = dialect.getStringConstant('B');
		String sqlConstantS = dialect.getStringConstant('S');

		// Selects non-empty values of 'B' fields whose text matches no item ID of any category
		// listed under "DataTypes". Item IDs are cast to varchar because the value column holds
		// strings.
		String mdvsToDeleteQuery = " SELECT mdvs." + fieldMdvsId + " FROM " + tableMdvs + " mdvs " +
				" JOIN " + tableMdd + " mdd " +
				" ON mdvs." + fieldMdvsFieldId + " = mdd." + fieldMddId +
				" WHERE mdd." + fieldMddType + " = " + sqlConstantB  + " AND " +
				dialect.getSqlLengthFunction("mdvs." + fieldMdvsValue) + " > " + dialect.getIntegerConstant(0) +
				" AND mdvs." + fieldMdvsValue + " NOT IN ( " +
				" SELECT " + dialect.getCastIntToVarchar("item." + fieldMddId) + " FROM " + tableMdd + " mdf " +
				" JOIN " + tableMdd + " item " +
				" ON mdf." + fieldMddTitle + " = item." + fieldMddCategory +
				" WHERE mdf." + fieldMddCategory + " = " + dialect.getStringConstant("DataTypes") + " ) ";

		List<Integer> mdvsIdsToDelete;
		try {
			List<Object[]> rows = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 0, mdvsToDeleteQuery));
			mdvsIdsToDelete = new ArrayList<Integer>(rows.size());
			for (Object[] row : rows) {
				// The query returns a single column, the value row ID.
				mdvsIdsToDelete.add(dialect.convertSqlToInteger(row[0]));
			}
			log.info(Strings.substitute("Deleting {0} MetaDataValueString objects: {1}", new String[] { String.valueOf(mdvsIdsToDelete.size()), mdvsIdsToDelete.toString() }));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}
		// The placeholder {0} receives the collected IDs as the IN list.
		updateOrDeleteRowsByIds(" DELETE FROM " + tableMdvs +
				" WHERE " + fieldMdvsId + " IN ( {0} ) ", mdvsIdsToDelete);

		// Step 1 runs before this check, so its deletions also happen when the upgrade stops here
		// because the table already exists.
		if (!createNewTable(MetaDataSelectItem.class, false, 512)) {
			log.warn("Not running upgrade 511 -> 512 because the select item table already exists.");
			return;
		}
		
		/*
		 * Step 2: Resolve drop-down items as actual items
		 */
		List<Object[]> dropDownFieldDefinitions;
		try {
			// Query for drop down field definitions
			String query = Strings.substitute("SELECT {3},{4},{5} FROM {0} WHERE {1}={2}", new String[] { tableMdd, fieldMddType, sqlConstantB, fieldMddId, fieldMddRelated, fieldMddTitle });
			dropDownFieldDefinitions = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 10000, query));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}
		for (Object[] dropDownFieldDefinition : dropDownFieldDefinitions) {
			// Column order follows the SELECT: ID, related ID, title.
			int dropDownFieldId = dialect.convertSqlToInteger(dropDownFieldDefinition[0]);
			int dropDownFieldRelatedId = dialect.convertSqlToInteger(dropDownFieldDefinition[1]);
			String dropDownFieldTitle = dialect.convertSqlToString(dropDownFieldDefinition[2], true);
			// The related category row is deleted with the items once all definitions are
			// converted, not here.
			metaDataDescriptionIdsToDelete.add(dropDownFieldRelatedId);
			log.info("Converting drop-down definition ID " + dropDownFieldId + ": " + dropDownFieldTitle);

			String dropDownItemCategory;
			try {
				// Query for drop down item category
				String query = Strings.substitute("SELECT {3} FROM {0} WHERE {1}={2}", new String[] { tableMdd, fieldMddId, dialect.getIntegerConstant(dropDownFieldRelatedId), fieldMddTitle });
				// Assumes the related description row exists. An empty result makes get(0) throw
				// IndexOutOfBoundsException rather than CollaboratorDatabaseException.
				Object[] dropDownRelated = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 1, query)).get(0);
				dropDownItemCategory = dialect.convertSqlToString(dropDownRelated[0]);
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}
			log.info("Converting drop-down definition ID " + dropDownFieldId + ": Loaded category: " + dropDownItemCategory);

			List<Object[]> dropDownItemInfos;
			try {
				// Query for drop down items
				String query = Strings.substitute("SELECT {5},{6},{7},{8} FROM {0} WHERE {1}={2} AND {3}={4}", new String[] { tableMdd, fieldMddCategory, dialect.getStringConstant(dropDownItemCategory), fieldMddType, sqlConstantS, fieldMddId, fieldMddTitle, fieldMddDescription, fieldMddSeq });
				dropDownItemInfos = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, query));
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}

			// Maps old IDs to new IDs
			HashMap<Integer, Integer> itemIdTranslation = new HashMap<Integer, Integer>();
			for (Object[] dropDownItemInfo : dropDownItemInfos) {
				// Query the current item
				int itemMetaFieldId = dialect.convertSqlToInteger(dropDownItemInfo[0]);
				String itemTitle = dialect.convertSqlToString(dropDownItemInfo[1], true);
				String itemDescription = dialect.convertSqlToString(dropDownItemInfo[2], true);
				int itemSeq = dialect.convertSqlToInteger(dropDownItemInfo[3]);
				// A sequence of 99999 or more is carried over as a disabled item.
				boolean itemEnabled = itemSeq < 99999;

				// Insert values from current item
				String query = Strings.substitute("INSERT INTO {0} ( {1},{2},{3},{4},{5} ) VALUES ( {6},{7},{8},{9},{10} )",
						new String[] { tableItem, fieldItemSeq, fieldItemTitle, fieldItemDescription, fieldItemEnabled, fieldItemFieldId,
								dialect.getIntegerConstant(itemSeq),
								dialect.getStringConstant(itemTitle),
								dialect.getStringConstant(itemDescription),
								dialect.getStringConstant(itemEnabled ? 'Y' : 'N'),
								dialect.getIntegerConstant(dropDownFieldId) });
				executeQueryIgnoreResult(connection.getConnection(), query);

				// Query ID of newly-inserted item
				query = Strings.substitute("SELECT {4} FROM {0} WHERE {1}={2} AND {3}",
						new String[] { tableItem, fieldItemFieldId, dialect.getIntegerConstant(dropDownFieldId), dialect.getStringComparisonExpression(fieldItemTitle, "=", dialect.getStringConstant(itemTitle)), fieldItemId });
				int itemId = dialect.convertSqlToInteger(executeQueryScalar(connection.getConnection(), query, -1));
				
				// Keep track of translation
				itemIdTranslation.put(itemMetaFieldId, itemId);
				metaDataDescriptionIdsToDelete.add(itemMetaFieldId);
				
				log.info("Created new ID " + itemId + " from old ID " + itemMetaFieldId + ": " + itemTitle);
			}
			
			// A definition with no items has nothing to translate, and Collections.max would throw
			// on the empty sets.
			if (!itemIdTranslation.isEmpty()) {
				// Old and new IDs can overlap, so the values are rewritten in two passes through a
				// range no ID can reach. For example, with old IDs {5,7} mapped to new IDs {3,5},
				// a direct rewrite of 7 to 5 could later be caught by the rewrite of 5 to 3. The
				// offset here is 7+5+100=112, so the values move to 117 and 119 first and only
				// then to 3 and 5.
				final int safeOffset = Collections.max(itemIdTranslation.keySet()) + Collections.max(itemIdTranslation.values()) + 100;
				log.info("Safe offset for value translation: " + safeOffset);

				// Offset current values
				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					// The count is only logged and does not affect the update.
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									new String[] { tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(pair.getKey().toString()), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }), -1);
					log.info("Offsetting (inc) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());

					// Offset old IDs
					executeQueryIgnoreResult(connection.getConnection(),
								Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									new String[] { tableMdvs, fieldMdvsValue,
											dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), dialect.getStringConstant(pair.getKey().toString()),
											fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }));
				}

				// Change the IDs
				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					// Counts rows still holding the offset value, which should match the count
					// logged in the first pass.
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									new String[] { tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }), -1);
					log.info("Offsetting (dec) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());

					// Replace offset old IDs with new IDs
					executeQueryIgnoreResult(connection.getConnection(), 
							Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									new String[] { tableMdvs, fieldMdvsValue, dialect.getStringConstant(pair.getValue().toString()), dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }));
							
					log.info("Updated values for " + pair.getKey() + " -> " + pair.getValue());
				}
			}
		}
		// Remove all leftovers
		int numRowsDeleted = updateOrDeleteRowsByIds("DELETE FROM " + tableMdd + " WHERE " + fieldMddId + " IN ( {0} )", new ArrayList<Integer>(metaDataDescriptionIdsToDelete));
		log.info("Deleted " + numRowsDeleted + ", expected: " + metaDataDescriptionIdsToDelete.size());
		// The "related" column is dropped only after every definition's related ID has been read
		// above.
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(tableMdd, "related"));
	}
	
	public void upgradeDatabaseVersion512ToVersion513() {
		IDatabaseDialect dialect = connection.getDialect();
		String tableMdvs = dialect.getNormalizedTableName("metadatavaluestring");
		String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_fieldid";
		String fieldMdvsTargetId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_targetid";
		String fieldMdvsValue = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_value";
		String tableMdvi = dialect.getNormalizedTableName("metadatavalueinteger");
		String fieldMdviFieldId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_fieldid";
		String fieldMdviTargetId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_targetid";
		String fieldMdviValue = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_value";
		String tableItem = dialect.getNormalizedTableName("metadataselectitem");
		String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";
		String fieldItemId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
		// Copies only string values on fields that have select items, with a positive target ID, a
		// non-empty value and text equal to one of that field's item IDs. DISTINCT keeps duplicate
		// string rows from becoming duplicate integer rows.
		String sqlSelectValues = Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 AND {8}={9}",
				new String[] { fieldMdvsFieldId, fieldMdvsTargetId, dialect.getCastVarcharToInt(fieldMdvsValue),
						tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue),
						dialect.getCastIntToVarchar(fieldItemId), fieldMdvsValue });
		String sqlInsert = Strings.substitute("INSERT INTO {0} ( {1},{2},{3} ) {4}", new String[] { tableMdvi, fieldMdviFieldId, fieldMdviTargetId, fieldMdviValue, sqlSelectValues });
		executeQueryIgnoreResult(connection.getConnection(), sqlInsert);
		try {
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					new String[] { fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue, tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue) });
			// A failed debug query is only logged and never stops the upgrade.
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w/o): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			log.info("Error executing debug query.", e);
		}
		try {
			// The fourth column is the item's field ID, shown next to the value for comparison
			// with the query above.
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2},{6} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					new String[] { fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue, tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue) });
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			log.info("Error executing debug query.", e);
		}
		// Removes every string value with a positive target ID on any field that has select items,
		// whether or not the insert above copied it.
		String sqlDelete = Strings.substitute("DELETE FROM {0} WHERE {4}>0 AND {1} IN ( SELECT DISTINCT {2} FROM {3} )",
				new String[] { tableMdvs, fieldMdvsFieldId, fieldItemFieldId, tableItem, fieldMdvsTargetId });
		executeQueryIgnoreResult(connection.getConnection(), sqlDelete);
	}
	
	public void upgradeDatabaseVersion513ToVersion514() {
		deleteColumnIfExists("scmconfig", "restrictionExecutable");
		upgradeDatabaseVersion507ToVersion508();
	}

	public void upgradeDatabaseVersion514ToVersion515() {
		IDatabaseDialect dialect = connection.getDialect();
		final String locatorTypeFieldName = "locatorType";
		final String lineNumberFieldName = "lineNumber";
		for (String table : new String[] {"comment", "defect"}) {
			// New rows start at '?'. Only line numbers above 0, equal to -1 or equal to 0 are
			// reassigned below, so any other line number keeps '?'.
			final String[] sql = dialect.getSqlAddColumn(table, locatorTypeFieldName, Character.class, null, '?');
			executeQueryIgnoreResult(connection.getConnection(), sql);
			final String tableName = dialect.getNormalizedTableName(table);
			final String fieldTableName = dialect.getNormalizedTableNameForFields(table);
			final String fieldLocatorType = fieldTableName + "_" + locatorTypeFieldName;
			final String fieldLineNumber = fieldTableName + "_" + lineNumberFieldName;

			//noinspection ConstantConditions
			final String locatorType = dialect.getStringConstant(LocatorType.LINE.getCode());
			final String lineNumberThreshold = dialect.getIntegerConstant(0);
			final String sqlUpdateLineNumbers = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} > {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType, lineNumberThreshold});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers);

			final String locatorType1 = dialect.getStringConstant(LocatorType.ANNOTATION.getCode());
			final String annotationLineNumber = dialect.getIntegerConstant(-1);
			final String sqlUpdateLineNumbers1 = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType1, annotationLineNumber});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers1);

			final String locatorType2 = dialect.getStringConstant(LocatorType.OVERALL.getCode());
			final String overallLineNumber = dialect.getIntegerConstant(0);
			final String sqlUpdateLineNumbers2 = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType2, overallLineNumber});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers2);
		}
	}

	public void upgradeDatabaseVersion515ToVersion516() {
		try {
			engine.getImplData().createDataClass(PageCoordinate.class.getName()+"Data",516);
		} catch (Exception e) {
			// The failure is logged as fatal and then rethrown, so the upgrade stops.
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	/**
	 * Drops restrictExe and adds enforceAccessPerm with default "N". Both calls are the
	 * conditional variants, so an existing new column or an absent old one does not stop the step.
	 */
	public void upgradeDatabaseVersion516ToVersion517() {
		deleteColumnIfExists("scmconfig", "restrictExe");
		DataValidator dvInValid = new DataValidator(1, 1).setSince(517);
		addColumnIfNotAlreadyExists("scmconfig", "enforceAccessPerm", String.class, dvInValid, "N");
	}

	/**
	 * The 519-to-520 step inserts into these tables, so they must exist before it runs.
	 */
	public void upgradeDatabaseVersion517ToVersion518() {
		createNewTable(GroupDescription.class, true, 518);
		createNewTable(GroupGroups.class, true, 518);
		createNewTable(GroupUsers.class, true, 518);
		createNewTable(GroupAncestry.class, true, 518);
	}

	public void upgradeDatabaseVersion518ToVersion519() {
		IDatabaseDialect databaseDialect = connection.getDialect();

		// Field names are built as the normalized table prefix, an underscore, and the field. A
		// prefix P gives "P_startDate" and "P_startSecs".
		String qualifiedStartDate = databaseDialect.getNormalizedTableNameForFields("activity") + "_" + "startDate";
		String qualifiedStartSecs = databaseDialect.getNormalizedTableNameForFields("activity") + "_" + "startSecs";
		// A dialect-specific SQL expression over startSecs, evaluated per row by the UPDATE below.
		String sqlSecondsToDate = databaseDialect.getSqlConvertUnixSecondsToDateTime(qualifiedStartSecs);

		DataValidator dvInValid = new DataValidator(0, Integer.MAX_VALUE).setSince(519);
		// Add new column and update values based on existing "startSecs" column
		addColumnIfNotAlreadyExists("activity", "startDate", Date.class, dvInValid, Engine.MIN_DATABASE_DATE);

		// There is no WHERE clause, so every activity row gets startDate recomputed from its own
		// startSecs. This replaces the MIN_DATABASE_DATE default the column was added with, and
		// relies on that column existing first.
		String sqlUpdateSecondsToDatetime =
				Strings.substitute( "UPDATE {0} SET {1} = {2}", new String[] {
						databaseDialect.getNormalizedTableName("activity"),
						qualifiedStartDate,
						sqlSecondsToDate} );

		executeQueryIgnoreResult(connection.getConnection(), sqlUpdateSecondsToDatetime);
	}

	public void upgradeDatabaseVersion519ToVersion520() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		final String groupTableName = databaseDialect.getNormalizedTableName( "GroupDescription" );
		final String groupTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupDescription" );
		final String groupIdName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "id" );
		final String groupGuidName = databaseDialect.getNormalizedFieldName(groupTableNameFields, "guid" );
		final String groupTypeName = databaseDialect.getNormalizedFieldName(groupTableNameFields, "type");
		final String groupTitleName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "title" );
		final String groupDescriptionName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "description" );
		final String groupReportingOnlyName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "reportingOnly" );

		final String groupUsersTableName = databaseDialect.getNormalizedTableName( "GroupUsers" );
		final String groupUsersTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupUsers" );
		final String groupUsersGroupIdName = databaseDialect.getNormalizedFieldName( groupUsersTableNameFields, "groupId" );
		final String groupUsersUserIdName = databaseDialect.getNormalizedFieldName( groupUsersTableNameFields, "userId" );

		final String groupAncestryTableName = databaseDialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupAncestry" );
		final String groupAncestryIdFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "id" );
		final String groupAncestryAncestorFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "ancestorId" );
		final String groupAncestryDescendantFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "descendantId" );

		final String usersTableName = databaseDialect.getNormalizedTableName( "User" );
		final String usersTableNameFields = databaseDialect.getNormalizedTableNameForFields( "User" );
		final String userIdName = databaseDialect.getNormalizedFieldName( usersTableNameFields, "id" );

		// The values stay as {0}..{4} placeholders and are filled with dialect constants, so the
		// dialect does the quoting of the literals.
		final String insertGroupStatement =
				new StringBuilder( "INSERT INTO " )
						.append( groupTableName )
						.append( '(' ).append( groupGuidName ).append( ',' ).append( groupTypeName ).append( ',' ).append( groupTitleName ).append( ',' ).append( groupDescriptionName ).append( ',' ).append( groupReportingOnlyName ).append( ')' )
						.append( " VALUES (" )
						.append( "{0}," )
						.append( "{1}," )
						.append( "{2}," )
						.append( "{3}," )
						.append( "{4}" )
						.append( ')' )
						.toString();

		final String insertGroupAncestryStatement =
				new StringBuilder( "INSERT INTO " )
						.append( groupAncestryTableName )
						.append( '(' ).append( groupAncestryAncestorFieldName ).append( ',' ).append( groupAncestryDescendantFieldName ).append( ')' )
						.append( " VALUES (" )
						.append( "{0}," )
						.append( "{1}" )
						.append( ')' )
						.toString();

		try {
			String statement = Strings
					.substitute( insertGroupStatement, new String[] { databaseDialect.getStringConstant( Hashing.getGuid() ),
					                                                  databaseDialect.getStringConstant( 'E' ), databaseDialect.getStringConstant( "All Users" ),
					                                                  databaseDialect.getStringConstant( "Built-in Group containing all Users" ),
					                                                  databaseDialect.getStringConstant( 'Y' ) } );

			// The new group's generated id is needed by both statements below, so the group must
			// be inserted first.
			final Integer allUsersId = connection.executeInsertStatement( groupTableName, groupIdName, statement, false );

			// INSERT ... SELECT adds one membership row per row of the User table as it stands
			// now. With no users it inserts nothing, and users added later are not covered by this
			// statement.
			statement = new StringBuilder( "INSERT INTO " )
					.append( groupUsersTableName )
					.append( '(' ).append( groupUsersGroupIdName ).append( ',' ).append( groupUsersUserIdName ).append( ')' )
					.append( " SELECT " ).append( databaseDialect.getIntegerConstant( allUsersId.intValue() ) )
					.append( ',' )
					.append( userIdName )
					.append( " FROM " ).append( usersTableName )
					.toString();
			executeQueryIgnoreResult( connection.getConnection(), statement );

			// The group is recorded as its own ancestor: one row with both ancestor and descendant
			// equal to allUsersId.
			statement = Strings
					.substitute( insertGroupAncestryStatement, new String[] { databaseDialect.getIntegerConstant( allUsersId ),
					                                                          databaseDialect.getIntegerConstant( allUsersId ), } );

			connection.executeInsertStatement( groupAncestryTableName, groupAncestryIdFieldName, statement, false );
		}
		catch ( SQLException e ) {
			log.fatal( "Could upgrade from database version 519 to 520", e );
			// The exception halts the upgrade at this step. Statements already run before the
			// failure are not undone by this code.
			throw new CollaboratorDatabaseException( e );
		}
	}

	/**
	 * Kept so that every version number has a step, even when there is nothing to change.
	 */
	public void upgradeDatabaseVersion520ToVersion521() {
		// Nothing to upgrade in this step
	}

	public void upgradeDatabaseVersion521ToVersion522() {
		upgradeDatabaseVersion41ToVersion42();
	}

	public void upgradeDatabaseVersion522ToVersion523() {
		// The table must exist before the inserts below. Template codes 1 to 36 get one row each,
		// and the ${...} markers are stored as literal text.
		createNewTable( NotificationTemplate.class, true, 523 );

		// default English title and message texts for each template code

		final List<Triplet<Integer, String, String>> templateData = Arrays.asList(
			Triplet.of( 1, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete." ),
			Triplet.of( 2, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nThank you for participating." ),
			Triplet.of( 3, "Resume inspection on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),
			Triplet.of( 4, "Review #${review.id} cancelled", "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),
			Triplet.of( 5, "New files in Review #${review.id}", "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 6, "New files in Review #${review.id}", "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 7, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages." ),
			Triplet.of( 8, "Conversation initiated in Review #${review.id}", "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond." ),
			Triplet.of( 9, "Review #${review.id} is ready for rework.", "Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects." ),
			Triplet.of( 10, "Review #${review.id}: \"${review.title}\" needs your attention.", "Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue." ),
			Triplet.of( 11, "Review #${review.id} complete and contains unread messages; Awaiting checkin.", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n${review.creator.name} needs to commit the changes to version control and take a look at the unread messages." ),
			Triplet.of( 12, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}", "Review #${review.id} is awaiting approval from ${user.name} before it can be completed." ),
			Triplet.of( 13, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read." ),
			Triplet.of( 14, "Start inspection on new Review #${review.id}", "You are a ${role.title} for new Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 15, "Review #${review.id} complete; Awaiting checkin.", "Review #${review.id}: \"${review.title}\" is complete.\n${review.creator.name} needs to commit the changes to version control." ),
			Triplet.of( 16, "Start inspection on Review #${review.id}", "${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 17, "Respond to new chat in Review #${review.id}", "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate." ),
			Triplet.of( 18, "Review #${review.id} is in rework.", "The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework." ),
			Triplet.of( 19, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete.\nThank you for participating." ),
			Triplet.of( 20, "Resume inspection on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author\'\'s proposed fixes." ),
			Triplet.of( 21, "New Review #${review.id} inspection underway", "Review #${review.id}: \"${review.title}\" is beginning the inspection phase." ),
			Triplet.of( 22, "No longer a participant in Review #${review.id}", "${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n\nYou are no longer part of this review." ),
			Triplet.of( 23, "Review #${review.id} moved to ${review.phase}", "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n${review.creator.name} will need to finish planning the review so the inspection can continue." ),
			Triplet.of( 24, "Respond to comments on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),
			Triplet.of( 25, "Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nYou can now commit these changes to version control.\nYou need to take a look at the unread messages before committing." ),
			Triplet.of( 26, "Review Complete; Submit changes from Review #${review.id}", "Review #${review.id}: \"${review.title}\" is complete.\nYou can now commit these changes to version control." ),
			Triplet.of( 27, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete." ),
			Triplet.of( 28, "All reviewers finished with Review #${review.id}: \"${review.title}\"", "All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete." ),
			Triplet.of( 29, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}", "Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete." ),
			Triplet.of( 30, "Review #${review.id}: \"${review.title}\" needs your attention.", "Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete." ),
			Triplet.of( 31, "Review #${review.id}: \"${review.title}\" needs your attention", "Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n\nPlease visit Review #${review.id} as soon as you can." ),
			Triplet.of( 32, "Review #${review.id} cancelled ", "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),
			Triplet.of( 33, "Role in Review #${review.id} has changed to ${role.title}", "${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 34, "All reviewers finished with Review #${review.id}: \"${review.title}\"", "All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished." ),
			Triplet.of( 35, "Continue Planning Review #${review.id}", "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\nYou need to finish planning the review so the inspection can continue." ),
			Triplet.of( 36, "Rework defects in Review #${review.id}", "You need to rework defects found in Review #${review.id}: \"${review.title}\"." )
		);

		IDatabaseDialect databaseDialect = connection.getDialect();
		String notifTemplateTableName = databaseDialect.getNormalizedTableName("NotificationTemplate");
		String notifTemplateColPrefix = databaseDialect.getNormalizedTableNameForFields("NotificationTemplate");

		String templateIdColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "id" );
		String templateCodeColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "templateCode" );
		String titleTemplateColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "titleTemplate" );
		String messageTemplateColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "messageTemplate" );

		// Each template is inserted on its own. A failure throws and stops the loop, and rows
		// inserted before it are not removed by this code.
		for ( Triplet<Integer, String, String> templateDataItem : templateData ) {
			try {
				// The code goes through getIntegerConstant and the texts through
				// getStringConstant, so the dialect renders the SQL literals.
				String sqlTemplateCode = databaseDialect.getIntegerConstant( templateDataItem.getA() );
				String sqlTitleTemplate = databaseDialect.getStringConstant( templateDataItem.getB() );
				String sqlMessageTemplate = databaseDialect.getStringConstant( templateDataItem.getC() );

				String statement = Strings.substitute( "INSERT INTO {0} ({1}, {2}, {3})\nVALUES ({4}, {5}, {6})", new String[] {
						notifTemplateTableName,
						templateCodeColName, titleTemplateColName, messageTemplateColName,
						sqlTemplateCode, sqlTitleTemplate, sqlMessageTemplate
				} );
				connection.executeInsertStatement( notifTemplateTableName, templateIdColName, statement, false );
			} catch ( SQLException e ) {
				log.fatal( "Failure upgrading from database version 522 to 523", e );
				throw new CollaboratorDatabaseException( e );
			}
		}
	}

	public void upgradeDatabaseVersion523ToVersion524() {
		//
		// replace 'invitedBackOnComment' in Role with 'forcedToReadComments':
		//    if no role has invitedBackOnComment='N', set forcedToReadComments='N' for all roles
		//    else copy the old invitedBackOnComment value
		//

		final String TABLE = "role";
		final String OLDCOL = "invitedBackOnComment";
		final String NEWCOL = "forcedToReadComments";

		IDatabaseDialect databaseDialect = connection.getDialect();
		String roleTableName = databaseDialect.getNormalizedTableName( TABLE );
		String roleTableNameFields = databaseDialect.getNormalizedTableNameForFields( TABLE );
		String invitedBackColName = databaseDialect.getNormalizedFieldName( roleTableNameFields, OLDCOL );
		String forcedToReadCommentsColName = databaseDialect.getNormalizedFieldName( roleTableNameFields, NEWCOL );


		String constantN = databaseDialect.getStringConstant( 'N' );
		// The column is added with default 'N', so every existing row holds 'N' until the UPDATE
		// below rewrites it.
		String[] sqlAddCol = databaseDialect.getSqlAddColumn( roleTableName, NEWCOL, Character.class, null, "N" );
		executeQueryIgnoreResult( connection.getConnection(), sqlAddCol );


		String sqlNumberOfWorkIndependentlyRoles = Strings.substitute( "SELECT {0} FROM {1} WHERE {2}", new String[] {
				databaseDialect.getSqlCountFunction( invitedBackColName ),
				roleTableName,
				databaseDialect.getStringComparisonExpression( invitedBackColName, "=", constantN )
		} );

		// COUNT can come back as any Number subtype, so it is read through Number.intValue().
		Integer result = ( (Number)executeQueryScalar( connection.getConnection(), sqlNumberOfWorkIndependentlyRoles, 0 ) ).intValue();

		// newValue holds a column name, not a literal. The UPDATE below therefore copies each
		// row's own old value into the new column. Only when no role had 'N' is the constant 'N'
		// used instead.
		String newValue = invitedBackColName;
		// Zero roles with 'N' means every role had the old flag set, and the new column is then
		// forced to 'N' for all roles.
		if ( result.equals( 0 ) ) {
			newValue = constantN;
		}

		// There is no WHERE clause, so every role row is rewritten.
		String sqlUpdate = Strings.substitute( "UPDATE {0} SET {1} = {2}", new String[] {
				roleTableName,
				forcedToReadCommentsColName,
				newValue
		} );
		executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );


		// The old column is dropped only after its values have been copied into the new one.
		// Dropping it earlier would lose them.
		String sqlDelCol = databaseDialect.getSqlDeleteColumn( roleTableName, OLDCOL );
		executeQueryIgnoreResult( connection.getConnection(), sqlDelCol );
	}

	public void upgradeDatabaseVersion524ToVersion525() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		String tableScm = databaseDialect.getNormalizedTableName( "scm" );
		String fieldScmId = databaseDialect.getNormalizedTableNameForFields( "scm" ) + "_" + "id";
		String fieldScmProvider = databaseDialect.getNormalizedTableNameForFields( "scm" ) + "_" + "provider";

		// Set the blank provider of the lowest-id SCM to "none"
		String none = databaseDialect.getStringConstant( "none" );
		String blank = databaseDialect.getStringConstant( "" );
		String providerIsBlank = databaseDialect.getStringComparisonExpression( fieldScmProvider, "=", blank );
		String noneScmId = databaseDialect.getIntegerConstant( queryMinId("scm").intValue() ); // Assume that the lowest ID value is 'none'

		// The placeholders are used out of order: {3} is the 'none' constant, {4} the
		// blank-provider test, {2} the id column and {5} the lowest id. With a lowest id of 1,
		// only the row with id 1 changes, and only if its provider is blank.
		String sqlUpdate = Strings.substitute( "UPDATE {0} SET {1} = {3} WHERE {4} AND {2} = {5}", new String[] { tableScm, fieldScmProvider, fieldScmId, none, providerIsBlank, noneScmId } );
		executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );
	}

	public void upgradeDatabaseVersion525ToVersion526() {
		addColumnIfNotAlreadyExists( "review", "groupId", Integer.class, new DataValidator( 0, Integer.MAX_VALUE, true ), 0 );
	}

	public void upgradeDatabaseVersion526ToVersion527() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		String mdvi = databaseDialect.getNormalizedTableName("metadatavalueinteger");
		String mdviId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "id";
		String mdviTargetId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "targetid";
		String mdviFieldId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "fieldid";
		String mdviValue = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "value";

		// Loop and delete ID's that are duplicates
		while ( true ) {
			// This statement returns triplets in batches of MAX_ROWS_PER_ITERATION - and we need at least 2 or more rows to indicate duplication.
			// NOTE: we use MAX( id ) as one of the items because it uniquely identifies the group and makes it easy to delete all others that match
			final int MAX_ROWS_PER_ITERATION = 100;
			// Each result row stands for one group of rows sharing targetid, fieldid and value,
			// with more than one member. For example, three identical rows with ids 5, 9 and 12
			// come back as one row with COUNT(*) = 3 and MAX = 12.
			String sqlFindDuplicates = Strings.substitute(
					" SELECT MAX({1}), COUNT(*), {2}, {3}, {4} " +
							" FROM {0} " +
							" GROUP BY {2}, {3}, {4} " +
							" HAVING COUNT(*)>1 ",
					new String[]{ mdvi, mdviId, mdviTargetId, mdviFieldId, mdviValue} );

			// Iterate the result set
			ResultSetQueryResultIterator iter = executeQuery( connection.getConnection(), MAX_ROWS_PER_ITERATION, sqlFindDuplicates );
			List<Integer> idsToDelete = QueryResultStreamUtils.queryToIdList( iter );

			// An empty id list must end the loop here. It means no duplicate groups remain, and
			// joining it would give "IN ()", which is not valid SQL.
			if ( idsToDelete.size() == 0 ) break;

			// The ids are joined with commas into a literal list, so ids 17, 42 and 90 give "...
			// IN (17,42,90)".
			String sqlDeleteDuplicates = Strings.substitute( "DELETE FROM {0} WHERE {1} IN ({2})", new String[] {mdvi, mdviId, StringUtils.join(idsToDelete, ',')} );
			log.info( "Removing " + idsToDelete.size() + " duplicate meta-data integer IDs: " + sqlDeleteDuplicates );
			executeQueryIgnoreResult( connection.getConnection(), sqlDeleteDuplicates );
		}
	}

    /**
     * Upgrades the database schema from version 527 to 528: moves enterprise organizations into
     * groups, sets the group labels and prompt from the organization field, and removes the old
     * organization metadata rows.
     */
    public void upgradeDatabaseVersion527ToVersion528()
    {
        // All table and column names go through the dialect so the generated SQL matches the case
        // and quoting rules of the connected database.
        IDatabaseDialect hsqlDialect = connection.getDialect();

        String metadatadescription = hsqlDialect.getNormalizedTableName("metadatadescription");
        String metadatadescriptionFields = hsqlDialect.getNormalizedTableNameForFields("metadatadescription");
        String mdd_id = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "id");
        String mdd_title = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "title");
        String mdd_description = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "description");
        String mdd_type = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "type");
        String mdd_category = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "category");
        String mdd_seq = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "seq");
        String mdd_min = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "min");
        String mdd_max = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "max");
        String mdd_validator = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "validator");
        String mdd_targettype = hsqlDialect.getNormalizedFieldName(metadatadescriptionFields, "targetType");

        String metadataselectitem = hsqlDialect.getNormalizedTableName("metadataselectitem");
        String metadataselectitemFields = hsqlDialect.getNormalizedTableNameForFields("metadataselectitem");
        String mdsi_id = hsqlDialect.getNormalizedFieldName(metadataselectitemFields, "id");
        String mdsi_enabled = hsqlDialect.getNormalizedFieldName(metadataselectitemFields, "enabled");
        String mdsi_title = hsqlDialect.getNormalizedFieldName(metadataselectitemFields, "title");
        String mdsi_fieldid = hsqlDialect.getNormalizedFieldName(metadataselectitemFields, "fieldid");

        String metadatavalueinteger = hsqlDialect.getNormalizedTableName("metadatavalueinteger");
        String metadatavalueintegerFields = hsqlDialect.getNormalizedTableNameForFields("metadatavalueinteger");
        String mvi_id = hsqlDialect.getNormalizedFieldName(metadatavalueintegerFields, "id");
        String mvi_targetid = hsqlDialect.getNormalizedFieldName(metadatavalueintegerFields, "targetid");
        String mvi_value = hsqlDialect.getNormalizedFieldName(metadatavalueintegerFields, "value");
        String mvi_fieldid = hsqlDialect.getNormalizedFieldName(metadatavalueintegerFields, "fieldid");

        String metadatavaluestring = hsqlDialect.getNormalizedTableName("metadatavaluestring");
        String metadatavaluestringFields = hsqlDialect.getNormalizedTableNameForFields("metadatavaluestring");
        String mvs_id = hsqlDialect.getNormalizedFieldName(metadatavaluestringFields, "id");
        String mvs_value = hsqlDialect.getNormalizedFieldName(metadatavaluestringFields, "value");
        String mvs_fieldid = hsqlDialect.getNormalizedFieldName(metadatavaluestringFields, "fieldid");
        String mvs_targetid = hsqlDialect.getNormalizedFieldName(metadatavaluestringFields, "targetid");

        String review = hsqlDialect.getNormalizedTableName("review");
        String reviewFields = hsqlDialect.getNormalizedTableNameForFields("review");
        String review_id = hsqlDialect.getNormalizedFieldName(reviewFields, "id");
        String review_groupid = hsqlDialect.getNormalizedFieldName(reviewFields, "groupId");

        String groupdescription = hsqlDialect.getNormalizedTableName("groupdescription");
        String groupdescriptionFields = hsqlDialect.getNormalizedTableNameForFields("groupdescription");
        String group_id = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "id");
        String group_guid = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "guid");
        String group_type = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "type");
        String group_title = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "title");
        String group_description = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "description");
        String group_reportingonly = hsqlDialect.getNormalizedFieldName(groupdescriptionFields, "reportingOnly");

        String groupgroups = hsqlDialect.getNormalizedTableName("groupgroups");
        String groupgroupsFields = hsqlDialect.getNormalizedTableNameForFields("groupgroups");
        String groupgroups_id = hsqlDialect.getNormalizedFieldName(groupgroupsFields, "id");
        String groupgroups_parentid = hsqlDialect.getNormalizedFieldName(groupgroupsFields, "parentid");
        String groupgroups_childid = hsqlDialect.getNormalizedFieldName(groupgroupsFields, "childid");

        String groupancestry = hsqlDialect.getNormalizedTableName("groupancestry");
        String groupancestryFields = hsqlDialect.getNormalizedTableNameForFields("groupancestry");
        String groupancestry_id = hsqlDialect.getNormalizedFieldName(groupancestryFields, "id");
        String groupancestry_ancestorid = hsqlDialect.getNormalizedFieldName(groupancestryFields, "ancestorid");
        String groupancestry_descendantid = hsqlDialect.getNormalizedFieldName(groupancestryFields, "descendantid");

        // Only the first row is read later: its title becomes the group label and its description
        // becomes the group prompt.
        String selectAllOrgTitlesAndDescriptions = "SELECT " + mdd_title + ',' + mdd_description + " FROM " + metadatadescription +
                                                   " WHERE " +
                                                   hsqlDialect.getStringComparisonExpression(mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));
        String selectGroupFieldIdsForValues = "SELECT " + mdd_title + ',' + mdd_id +
                                              " FROM " + metadatadescription +
                                              " WHERE " +
                                              hsqlDialect.getStringComparisonExpression(mdd_category, "=", hsqlDialect.getStringConstant("System")) +
                                              " AND " +
                                              '(' +
                                              hsqlDialect.getStringComparisonExpression(mdd_title, "=", hsqlDialect.getStringConstant("group-label-singular")) +
                                              " OR " +
                                              hsqlDialect.getStringComparisonExpression(mdd_title, "=", hsqlDialect.getStringConstant("groups-label-plural")) +
                                              " OR " +
                                              hsqlDialect.getStringComparisonExpression(mdd_title, "=", hsqlDialect.getStringConstant("select-group-prompt")) +
                                              ')';
        // Each row is (value row id, description title), the reverse of the column order in
        // selectGroupFieldIdsForValues, so the reading loop swaps them.
        String selectGroupValues = "SELECT " + "mdvs." + mvs_id + ',' + "mdd." + mdd_title +
                                   " FROM " + metadatadescription + " mdd," + metadatavaluestring + " mdvs" +
                                   " WHERE " +
                                   hsqlDialect.getStringComparisonExpression("mdd." + mdd_category, "=", hsqlDialect.getStringConstant("System")) +
                                   " AND " +
                                   "mdvs." + mvs_fieldid + " = mdd." + mdd_id +
                                   " AND " +
                                   '(' +
                                   hsqlDialect.getStringComparisonExpression("mdd." + mdd_title, "=", hsqlDialect.getStringConstant("group-label-singular")) +
                                   " OR " +
                                   hsqlDialect.getStringComparisonExpression("mdd." + mdd_title, "=", hsqlDialect.getStringConstant("groups-label-plural")) +
                                   " OR " +
                                   hsqlDialect.getStringComparisonExpression("mdd." + mdd_title, "=", hsqlDialect.getStringConstant("select-group-prompt")) +
                                   ')';

        // Each row is (select item id, enabled flag, title). The title may hold several levels
        // separated by "|", which later become nested groups.
        String selectOrgs = "SELECT" +
                            " mdsi." + mdsi_id + ',' +
                            " mdsi." + mdsi_enabled + ',' +
                            " mdsi." + mdsi_title + " FROM " + metadataselectitem + " mdsi," + metadatadescription + " mdd" +
                            " WHERE " +
                            "mdsi." + mdsi_fieldid + " = mdd." + mdd_id +
                            " AND " +
                            hsqlDialect.getStringComparisonExpression("mdd." + mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));

        // Each row pairs a review id with the select item id its organization value points to.
        String selectReviewOrgs = "SELECT " +
                                  "mdvi." + mvi_targetid + ',' + "mdsi." + mdsi_id +
                                  " FROM " + metadatavalueinteger + " mdvi," + metadataselectitem + " mdsi," + metadatadescription + " mdd" +
                                  " WHERE " +
                                  "mdvi." + mvi_value + " = mdsi." + mdsi_id +
                                  " AND " +
                                  "mdvi." + mvi_fieldid + " = mdd." + mdd_id +
                                  " AND " +
                                  "mdsi." + mdsi_fieldid + " = mdd." + mdd_id +
                                  " AND " +
                                  hsqlDialect.getStringComparisonExpression("mdd." + mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));

        // Read as a single scalar; the one group of type 'E' becomes allUsersId below.
        String selectAllUsers = "SELECT " + group_id +
                                " FROM " + groupdescription +
                                " WHERE " +
                                hsqlDialect.getStringComparisonExpression(group_type, "=", hsqlDialect.getStringConstant('E'));

        // The id lists from selectOrgFields and selectOrgValues are found by joining on the
        // ReviewEnterpriseCategory description rows. Those rows must therefore still exist when
        // these queries run.
        String selectOrgFields = "SELECT " +
                                 "mdsi." + mdsi_id +
                                 " FROM " + metadataselectitem + " mdsi," + metadatadescription + " mdd" +
                                 " WHERE " +
                                 "mdsi." + mdsi_fieldid + " = mdd." + mdd_id +
                                 " AND " +
                                 hsqlDialect.getStringComparisonExpression("mdd." + mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));

        String selectOrgValues = "SELECT " +
                                 "mdvi." + mvi_id +
                                 " FROM " + metadatavalueinteger + " mdvi," + metadataselectitem + " mdsi," + metadatadescription + " mdd" +
                                 " WHERE " +
                                 "mdvi." + mvi_value + " = mdsi." + mdsi_id +
                                 " AND " +
                                 "mdvi." + mvi_fieldid + " = mdd." + mdd_id +
                                 " AND " +
                                 "mdsi." + mdsi_fieldid + " = mdd." + mdd_id +
                                 " AND " +
                                 hsqlDialect.getStringComparisonExpression("mdd." + mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));
        // Fixed literals are passed through Strings.escapeForSubstitute before concatenation, so
        // only the bare {0} is filled in by Strings.substitute. Every new description is a System
        // row of type 'S' with seq 0 and min and max of 1.
        String insertDescription = "INSERT INTO " + metadatadescription + " (" +
                                   mdd_category + ',' +
                                   mdd_title + ',' +
                                   mdd_description + ',' +
                                   mdd_type + ',' +
                                   mdd_seq + ',' +
                                   mdd_min + ',' +
                                   mdd_max + ',' +
                                   mdd_validator + ',' +
                                   mdd_targettype +
                                   ')' +
                                   " VALUES " +
                                   '(' +
                                   Strings.escapeForSubstitute(hsqlDialect.getStringConstant("System")) +
                                   ',' +
                                   "{0}" +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getStringConstant("")) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getStringConstant('S')) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getIntegerConstant(0)) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getIntegerConstant(1)) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getIntegerConstant(1)) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getStringConstant("")) +
                                   ',' +
                                   Strings.escapeForSubstitute(hsqlDialect.getStringConstant("")) +
                                   ')';
        // The target id is fixed at 0. {0} is the description id and {1} is the label text.
        String insertStringValue = "INSERT INTO " + metadatavaluestring + " (" +
                                   mvs_targetid + ',' +
                                   mvs_fieldid + ',' +
                                   mvs_value +
                                   ')' +
                                   " VALUES " +
                                   '(' +
                                   Strings.escapeForSubstitute(hsqlDialect.getIntegerConstant(0)) +
                                   ',' +
                                   "{0}" +
                                   ',' +
                                   "{1}" +
                                   ')';
        String updateStringValue = "UPDATE " + metadatavaluestring +
                                   " SET " + mvs_value + "={1}" +
                                   " WHERE " + mvs_id + "={0}";
        String updateReviewGroup = "UPDATE " + review +
                                   " SET " + review_groupid + "={1}" +
                                   " WHERE " + review_id + "={0}";
        // New groups are always type 'A' with an empty description. {0} is a fresh GUID, {1} the
        // trimmed title and {2} the reporting-only flag, 'Y' or 'N'.
        String insertGroup = "INSERT INTO " + groupdescription + " (" +
                             group_guid + ',' +
                             group_type + ',' +
                             group_title + ',' +
                             group_description + ',' +
                             group_reportingonly +
                             ')' +
                             " VALUES " +
                             '(' +
                             "{0}" +
                             ',' +
                             Strings.escapeForSubstitute(hsqlDialect.getStringConstant('A')) +
                             ',' +
                             "{1}" +
                             ',' +
                             Strings.escapeForSubstitute(hsqlDialect.getStringConstant("")) +
                             ',' +
                             "{2}" +
                             ')';
        // {0} is the parent group and {1} is the child group.
        String insertGroupGroup = "INSERT INTO " + groupgroups + " (" +
                                  groupgroups_parentid + ',' +
                                  groupgroups_childid +
                                  ')' +
                                  " VALUES " +
                                  '(' +
                                  "{0}" +
                                  ',' +
                                  "{1}" +
                                  ')';
        // Each group needs an ancestry row pointing to itself. Without it, the join in
        // newGroupAncestries would leave out the parent and the child themselves.
        String insertGroupAncestrySelf = "INSERT INTO " + groupancestry +
                                         '(' +
                                         groupancestry_ancestorid + ',' +
                                         groupancestry_descendantid +
                                         ')' +
                                         " VALUES " +
                                         "({0},{0})";

        // Pairs every ancestor of {0} with every descendant of {1}. Example: when P, which sits
        // under root R, gets child C, this yields (P,C) and (R,C).
        String newGroupAncestries = "SELECT " + "a." + groupancestry_ancestorid + ", " + "d." + groupancestry_descendantid +
                                    " FROM " + groupancestry + " a" +
                                    " INNER JOIN " + groupancestry + " d" +
                                    " ON " + "a." + groupancestry_descendantid + '=' + "{0}" +
                                    " AND " + "d." + groupancestry_ancestorid + '=' + "{1}";

        // The left join drops pairs that already exist, so linking a group again adds no duplicate
        // ancestry rows.
        String insertGroupAncestries = "INSERT INTO " + groupancestry +
                                       '(' +
                                       groupancestry_ancestorid + ',' +
                                       groupancestry_descendantid +
                                       ')' +
                                       " SELECT newAncestry." + groupancestry_ancestorid + ", newAncestry." + groupancestry_descendantid +
                                       " FROM (" + newGroupAncestries + ") newAncestry" +
                                       " LEFT OUTER JOIN " + groupancestry + " existing" +
                                       " ON " + "newAncestry." + groupancestry_ancestorid + "=existing." + groupancestry_ancestorid +
                                       " AND " + "newAncestry." + groupancestry_descendantid + "=existing." + groupancestry_descendantid +
                                       " WHERE " + "existing." + groupancestry_ancestorid + " IS NULL";

        // Runs last, after the value rows and select items that are found through these
        // description rows have been deleted.
        String deleteOrgField = "DELETE FROM " + metadatadescription +
                                " WHERE " +
                                hsqlDialect.getStringComparisonExpression(mdd_category, "=", hsqlDialect.getStringConstant("ReviewEnterpriseCategory"));
        String deleteOrgEntries = "DELETE FROM " + metadataselectitem + " WHERE " + mdsi_id + " IN ( {0} )";
        String deleteOrgEntriesFromReviews = "DELETE FROM " + metadatavalueinteger + " WHERE " + mvi_id + " IN ( {0} )";

        try {
            Map<Integer, String> orgIdToTitleMap = new HashMap<Integer, String>();
            Set<Integer> enabledOrgIds = new HashSet<Integer>();

            // Disabled organizations are still mapped by title so that reviews pointing at them
            // can be moved. Only organizations flagged "Y" count as enabled.
            for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 10000, selectOrgs))) {
                int id = ((Number)row[0]).intValue();
                orgIdToTitleMap.put(id, (String)row[2]);
                if ("Y".equals(row[1])) {
                    enabledOrgIds.add(id);
                }
            }

            Map<Integer, Integer> reviewIdToOrgIdMap = new HashMap<Integer, Integer>();
            for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 100000, selectReviewOrgs))) {
                reviewIdToOrgIdMap.put(((Number)row[0]).intValue(), ((Number)row[1]).intValue());
            }

            // The group labels and prompt are only created or overwritten when there is something
            // to move, either an enabled organization or a review with an organization.
            if (!reviewIdToOrgIdMap.isEmpty() || !enabledOrgIds.isEmpty()) {
                Map<String, Integer> mddTitleFieldId = new HashMap<String, Integer>();
                for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 3, selectGroupFieldIdsForValues))) {
                    mddTitleFieldId.put((String)row[0], ((Number)row[1]).intValue());
                }

                // Any of the three System descriptions that is missing is inserted, and its new id
                // is kept so a value row can be attached below.
                for (String groupCustomLabel : new String[]{"group-label-singular",
                                                            "groups-label-plural",
                                                            "select-group-prompt"}) {
                    if (!mddTitleFieldId.containsKey(groupCustomLabel)) {
                        mddTitleFieldId.put(groupCustomLabel, connection.executeInsertStatement(metadatadescription, mdd_id, Strings.substitute(insertDescription,
                                                                                                                                                new String[]{hsqlDialect.getStringConstant(groupCustomLabel)}),
                                                                                                false));

                    }
                }

                Map<String, Integer> groupLabels = new HashMap<String, Integer>();
                for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 3, selectGroupValues))) {
                    groupLabels.put((String)row[1], ((Number)row[0]).intValue());
                }

                // With no organization description, or with an empty title or description, both
                // the label and the prompt fall back to "Organization".
                Object[] orgLabels = SmartBearUtils.getFirstObject(QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 1, selectAllOrgTitlesAndDescriptions)));
                String orgLabelValue = StringUtils.defaultIfEmpty((String)(orgLabels == null ? null : orgLabels[0]), "Organization");
                String orgPromptValue = StringUtils.defaultIfEmpty((String)(orgLabels == null ? null : orgLabels[1]), "Organization");

                // An existing label value is overwritten in place, and a missing one is inserted
                // using the field id found or created above.
                if (groupLabels.containsKey("group-label-singular")) {
                    executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateStringValue, new String[]{hsqlDialect.getIntegerConstant(groupLabels.get("group-label-singular")),
                                                                                                                           hsqlDialect.getStringConstant(orgLabelValue)}));
                } else {
                    connection.executeInsertStatement(metadatadescription, mdd_id,
                                                      Strings.substitute(insertStringValue, new String[]{hsqlDialect.getIntegerConstant(mddTitleFieldId.get("group-label-singular")),
                                                                                                         hsqlDialect.getStringConstant(orgLabelValue)}), false);
                }

                // The plural label is the singular label with "s" added, for example
                // "Organization" becomes "Organizations".
                if (groupLabels.containsKey("groups-label-plural")) {
                    executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateStringValue, new String[]{hsqlDialect.getIntegerConstant(groupLabels.get("groups-label-plural")),
                                                                                                                           hsqlDialect.getStringConstant(orgLabelValue + "s")}));
                } else {
                    connection.executeInsertStatement(metadatadescription, mdd_id,
                                                      Strings.substitute(insertStringValue, new String[]{hsqlDialect.getIntegerConstant(mddTitleFieldId.get("groups-label-plural")),
                                                                                                         hsqlDialect.getStringConstant(orgLabelValue + "s")}), false);
                }

                if (groupLabels.containsKey("select-group-prompt")) {
                    executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateStringValue, new String[]{hsqlDialect.getIntegerConstant(groupLabels.get("select-group-prompt")),
                                                                                                                           hsqlDialect.getStringConstant(orgPromptValue)}));
                } else {
                    connection.executeInsertStatement(metadatadescription, mdd_id,
                                                      Strings.substitute(insertStringValue, new String[]{hsqlDialect.getIntegerConstant(mddTitleFieldId.get("select-group-prompt")),
                                                                                                         hsqlDialect.getStringConstant(orgPromptValue)}), false);
                }
            }

            // Titles are split on "|" into a tree, so "Eng|Backend" and "Eng|Frontend" share one
            // "Eng" node. Both enabled organizations and organizations used by reviews are added,
            // so a disabled organization still gets a group if a review refers to it.
            PathTree<Integer> orgIds = new PathTree<Integer>(null);
            for (Integer id : enabledOrgIds) {
                orgIds.addPath(orgIdToTitleMap.get(id), id, "|");
            }
            for (Integer id : reviewIdToOrgIdMap.values()) {
                orgIds.addPath(orgIdToTitleMap.get(id), id, "|");
            }

            // Every group made for an organization gets this group as a child, together with its
            // ancestry rows.
            Integer allUsersId = ((Number)executeQueryScalar(connection.getConnection(), selectAllUsers, -1)).intValue();

            // groupStack holds the ids of the groups currently being expanded, and its top is the
            // parent of the next entry. groupIdToChildCountMap counts how many children of each
            // such group are still left to process.
            Map<Integer, Integer> orgIdsToNewGroupIds = new HashMap<Integer, Integer>();
            Stack<Integer> groupStack = new Stack<Integer>();
            Map<Integer, Integer> groupIdToChildCountMap = new HashMap<Integer, Integer>();

            Stack<Map.Entry<String, PathTree<Integer>>> entryStack = new Stack<Map.Entry<String, PathTree<Integer>>>();
            // Depth-first walk over the tree: an entry popped from entryStack is a child of the
            // group on top of groupStack.
            entryStack.addAll(orgIds.getChildren(PathTree.ChildrenStyle.TREE, '|').entrySet());
            while (!entryStack.isEmpty()) {
                Map.Entry<String, PathTree<Integer>> entry = entryStack.pop();
                // Whitespace around the "|" separators is dropped, so " Backend " and "Backend"
                // give the same group title.
                String groupTitle = StringUtils.trim(entry.getKey());
                PathTree<Integer> groupTree = entry.getValue();
                Integer parentId = groupStack.isEmpty() ? null : groupStack.peek();
                boolean reportingOnly = false;
                // A node that only exists as a path segment has no organization of its own, so its
                // group is reporting-only. The same holds for a node whose organization was not
                // enabled.
                if (groupTree.isEmpty()) {
                    reportingOnly = true;
                } else if (!enabledOrgIds.contains(groupTree.getValue())) {
                    reportingOnly = true;
                }
                Integer groupId = connection.executeInsertStatement(groupdescription, group_id, Strings.substitute(insertGroup,
                                                                                                                   new String[]{hsqlDialect.getStringConstant(Hashing.getGuid()),
                                                                                                                                hsqlDialect.getStringConstant(groupTitle),
                                                                                                                                hsqlDialect.getStringConstant(reportingOnly ? 'Y' : 'N')}), false);
                // Only nodes that carry an organization id are recorded, so reviews can later be
                // pointed at the group created for their organization.
                if (!groupTree.isEmpty()) {
                    orgIdsToNewGroupIds.put(groupTree.getValue(), groupId);
                }
                // The self row must exist before the ancestry inserts below, because they read
                // from groupancestry.
                connection.executeInsertStatement(groupancestry, groupancestry_id, Strings.substitute(insertGroupAncestrySelf, new String[]{hsqlDialect.getIntegerConstant(groupId)}), false);

                // Groups made from organizations, as opposed to path-only nodes, are made parents
                // of the all-users group.
                if (!groupTree.isEmpty()) {
                    connection.executeInsertStatement(groupgroups, groupgroups_id, Strings.substitute(insertGroupGroup,
                                                                                                      new String[]{hsqlDialect.getIntegerConstant(groupId),
                                                                                                                   hsqlDialect.getIntegerConstant(allUsersId)}), false);

                    connection.executeInsertStatement(groupancestry, groupancestry_id, Strings.substitute(insertGroupAncestries,
                                                                                                          new String[]{hsqlDialect.getIntegerConstant(groupId),
                                                                                                                       hsqlDialect.getIntegerConstant(allUsersId)}), false);
                }

                // Root entries have no parent. For the others, the link and the closure rows are
                // added, and the parent's count of remaining children drops by one.
                if (parentId != null) {
                    connection.executeInsertStatement(groupgroups, groupgroups_id,
                                                      Strings.substitute(insertGroupGroup, new String[]{hsqlDialect.getIntegerConstant(parentId), hsqlDialect.getIntegerConstant(groupId)}), false);
                    connection.executeInsertStatement(groupancestry, groupancestry_id,
                                                      Strings.substitute(insertGroupAncestries, new String[]{hsqlDialect.getIntegerConstant(parentId), hsqlDialect.getIntegerConstant(groupId)}), false);
                    groupIdToChildCountMap.put(parentId, groupIdToChildCountMap.get(parentId) - 1);
                }

                // The children are pushed after this group's insert, and its id goes on
                // groupStack, so each child resolves this group as its parent.
                if (groupTree.isBranch()) {
                    Set<Map.Entry<String, PathTree<Integer>>> children = groupTree.getChildren(PathTree.ChildrenStyle.TREE, '|').entrySet();
                    entryStack.addAll(children);
                    groupStack.push(groupId);
                    groupIdToChildCountMap.put(groupId, children.size());
                } else {
                    // After a leaf that was the last remaining child of its parent, the parent is
                    // taken off groupStack.
                    if (parentId != null && (groupIdToChildCountMap.get(parentId) == 0)) {
                        groupStack.pop();
                    }
                }
            }

            // Each review is moved to the group created for the organization it referenced.
            for (Map.Entry<Integer, Integer> reviewIdFromOrgIdToRootGroupId : reviewIdToOrgIdMap.entrySet()) {
                executeQueryIgnoreResult(connection.getConnection(),
                                         Strings.substitute(updateReviewGroup,
                                                            new String[]{hsqlDialect.getIntegerConstant(reviewIdFromOrgIdToRootGroupId.getKey()),
                                                                         hsqlDialect.getIntegerConstant(orgIdsToNewGroupIds.get(reviewIdFromOrgIdToRootGroupId.getValue()))}));
            }

            // Review values are deleted first, then the select items, then the descriptions. Each
            // id list is found through joins with rows that are deleted in a later step.
            updateOrDeleteRowsByIds(deleteOrgEntriesFromReviews, QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 100000, selectOrgValues)));

            updateOrDeleteRowsByIds(deleteOrgEntries, QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 10000, selectOrgFields)));

            executeQueryIgnoreResult(connection.getConnection(), deleteOrgField);
        } catch (SQLException e) {
            // Any SQL failure during the upgrade is reported as a single
            // CollaboratorDatabaseException that keeps the cause.
            throw new CollaboratorDatabaseException("Error upgrading database", e);
        }
    }

	// Database version 528 to 529 changes
	/**
	 * Remove *.pdf pattern from system-wide binary file patterns
	 */
	public void upgradeDatabaseVersion528ToVersion529() {
        // The value is read from the "big" string column of the System metadata entry, and the
        // update below writes back to that same column.
        String binaryFilePatterns = (String)executeMetaDataQueryScalar(connection.getConnection(),
                "System", "binary-file-patterns-big",
                "metadatavaluestringbig", null);
        // A missing, empty or blank pattern list leaves nothing to remove, so the update is
        // skipped.
        if (StringUtils.isNotBlank(binaryFilePatterns)) {
            String newBinaryFilePatterns = SmartBearUtils.removePattern(binaryFilePatterns, ',', "*.pdf");
            // The metadata is written only when a "*.pdf" entry was actually removed, so a rerun
            // or a list without "*.pdf" causes no update.
            if (!binaryFilePatterns.equals(newBinaryFilePatterns)) {
                updateMetaDataValueString(connection.getConnection(),
                    "System", "binary-file-patterns-big",
                    "metadatavaluestringbig", newBinaryFilePatterns);
            }
        }
	}

	// Database version 529 to 530 changes
	public void upgradeDatabaseVersion529ToVersion530() {
		// The column is added only when it is missing, so rerunning this step does not fail. 'Y'
		// is the value supplied for the new column.
		addColumnIfNotAlreadyExists("GroupDescription", "active", Character.class, new DataValidator(1, 1), 'Y');
	}

	// Database version 530 to 531 changes
	public void upgradeDatabaseVersion530ToVersion531() {
		// create NotificationTemplate table
		createNewTable(NotificationTemplate.class, true, 531);

		// Each entry is (templateCode, titleTemplate, messageTemplate), with codes 1 to 37. Rows
		// are told apart by code, not by text, so entries with identical text (codes 5 and 6)
		// still become separate rows.
		List<Triplet<Integer, String, String>> templateData = Arrays.asList(
				Triplet.of(1, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(2, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nThank you for participating.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(3, "Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase."+
						"\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(4, "Review #${review.id} cancelled",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(5, "New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(6, "New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(7, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(8, "Conversation initiated in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(9, "Review #${review.id} is ready for rework.",
						"Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(10, "Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(11, "Review #${review.id} complete and contains unread messages; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n${review.creator.name} needs to commit the changes to version control and take a look at the unread messages."),
				Triplet.of(12, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} is awaiting approval from ${user.name} before it can be completed.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(13, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(14, "Start inspection on new Review #${review.id}",
						"You are a ${role.title} for new Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(15, "Review #${review.id} complete; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete.\n${review.creator.name} needs to commit the changes to version control.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(16, "Start inspection on Review #${review.id}",
						"${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(17, "Respond to new chat in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(18, "Review #${review.id} is in rework.",
						"The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(19, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nThank you for participating.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(20, "Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author's proposed fixes.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(21, "New Review #${review.id} inspection underway",
						"Review #${review.id}: \"${review.title}\" is beginning the inspection phase.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),	
				Triplet.of(22, "No longer a participant in Review #${review.id}",
						"${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n\nYou are no longer part of this review.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(23, "Review #${review.id} moved to ${review.phase}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n"+
						"${review.creator.name} will need to finish planning the review so the inspection can continue.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(24, "Respond to comments on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(25, "Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n"+
						"You can now commit these changes to version control.\n"+
						"You need to take a look at the unread messages before committing.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(26, "Review Complete; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete.\n"+
						"You can now commit these changes to version control.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(27, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(28, "All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete.\n" + 
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(29, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}"+
						"\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(30, "Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(31, "Review #${review.id}: \"${review.title}\" needs your attention",
						"Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n\n"+
						"Please visit Review #${review.id} as soon as you can.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(32, "Review #${review.id} cancelled ",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(33, "Role in Review #${review.id} has changed to ${role.title}",
						"${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(34, "All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(35, "Continue Planning Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n"+	
						"You need to finish planning the review so the inspection can continue.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),	
				Triplet.of(36, "Rework defects in Review #${review.id}",
						"You need to rework defects found in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(37, "Poke sent by ${actor.name} about Review #${review.id}: \"${review.title}\"",
						"Review #${review.id}: \"${review.title}\" requires your attention - ${actor.name} sent you a poke."));
		
		// One dialect instance supplies all identifier names and literal formats for the inserts
		// below.
		IDatabaseDialect dialect = connection.getDialect();
		// Names are normalized through the dialect so the statements match how each database
		// stores identifiers. The field-level table name differs from the table name and is used
		// only to derive column names.
		String notifTemplateTableName = dialect.getNormalizedTableName("NotificationTemplate");
		String tableForFields = dialect.getNormalizedTableNameForFields("NotificationTemplate");
		String templateIdColName = dialect.getNormalizedFieldName(tableForFields, "id");
		String templateCodeColName = dialect.getNormalizedFieldName(tableForFields, "templateCode");
		String titleTemplateColName = dialect.getNormalizedFieldName(tableForFields, "titleTemplate");
		String messageTemplateColName = dialect.getNormalizedFieldName(tableForFields, "messageTemplate");
		
		// populate NotificationTemplate table
		for (Triplet<Integer, String, String> item : templateData) {
			// The first SQLException stops the loop and aborts the upgrade. Rows inserted for
			// earlier codes are not removed here, so a failed run can leave the table partly
			// filled.
			try {
				// The template code becomes an integer literal, and title and message become
				// string literals, all in the dialect's syntax.
				String sqlTemplateCode = dialect.getIntegerConstant(item.getA());
				String sqlTitleTemplate = dialect.getStringConstant(item.getB());
				String sqlMessageTemplate = dialect.getStringConstant(item.getC());

				// Values go into the SQL as literals built by the dialect, so quoting of the
				// "${...}" placeholders, embedded double quotes and newlines in the templates is
				// left to getStringConstant.
				String statement = Strings.substitute("INSERT INTO {0} ({1}, {2}, {3})\n" + "VALUES ({4}, {5}, {6})", new String[] { notifTemplateTableName, templateCodeColName, titleTemplateColName, messageTemplateColName, sqlTemplateCode, sqlTitleTemplate, sqlMessageTemplate });

				// Only the code, title and message columns are listed, so the id is left for the
				// database to generate; the table and id column names are passed alongside the
				// statement for that insert.
				connection.executeInsertStatement(notifTemplateTableName, templateIdColName, statement, false);
			} catch (SQLException e) {
				// This is logged as fatal because the version 531 contents cannot be completed
				// without these rows.
				log.fatal("Failure upgrading from database version 530 to 531", e);
				throw new CollaboratorDatabaseException(e);
			}
		}
	}
	
	// Database version 531 to 532 changes
	public void upgradeDatabaseVersion531ToVersion532() {
		// Values are bounded to 0..Integer.MAX_VALUE, and the column is tagged as introduced in
		// version 532, the version this step produces. The 0 passed below lies within these
		// bounds.
		DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
		addColumnIfNotAlreadyExists("filemetrics", "pages", Integer.class, validator, 0);
	}

	// Database version 532 to 533 changes
	/**
	 * Upgrade from database version 532 to version 533.  In this upgrade, we remove several
	 * Jasper reports that are no longer needed.
	 */
	public void upgradeDatabaseVersion532ToVersion533() {
		// The dialect supplies normalized names and the quoted filename literal for each DELETE.
		IDatabaseDialect dialect = connection.getDialect();
		// Rows are matched on the exact filename. A name with no row deletes nothing, so this step
		// is safe to repeat.
		final String[] OBSOLETE_JASPER_REPORT_FILENAMES = {
			"reviewlist.jasper",
			"defectlist.jasper",
			"review_detail.jasper",
			"defectsbyuser.jasper",
			"metricsbyreview.jasper",
			"metricsbydefectseverity.jasper",
			"metricsbydefecttype.jasper"
		};
		for (String jasperReport: OBSOLETE_JASPER_REPORT_FILENAMES) {
			// The table name fills {0} twice, once as the target and once to qualify the filename
			// column.
			String sql = Strings.substitute(
				"DELETE FROM {0} WHERE {0}.{1}={2}",
				new String[] { dialect.getNormalizedTableName("reporttemplate"),
							dialect.getNormalizedFieldName("reporttemplate", "filename"),
							dialect.getStringConstant(jasperReport) } );
			// A count of 0 is expected on a database that never held that report.
			int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);
			log.info("Deleting obsolete Jasper report: " + jasperReport + ": rows=" + rowsAffected);
		}
	}

	// Database version changes 533 to 534
	/**
	 * Upgrade from database version 533 to version 534.  In this upgrade, we remove ReportFilter rows
	 * that have a nonexistent ReportTemplate associated.
	 */
	public void upgradeDatabaseVersion533ToVersion534() {
		// The dialect supplies normalized table and column names for both sides of the subquery.
		IDatabaseDialect dialect = connection.getDialect();

		// Orphaned filters are removed with a subquery on the report template ids
		String sql = Strings.substitute(
			"DELETE FROM {0} WHERE {1} NOT IN ( SELECT {2} FROM {3} )",
				new String[] { dialect.getNormalizedTableName("reportfilter"),
							dialect.getNormalizedFieldName("reportfilter", "reporttemplateid"),
							dialect.getNormalizedFieldName("reporttemplate", "id"),
							dialect.getNormalizedTableName("reporttemplate") } );
		// This runs after the 532 to 533 step, so filters that belonged to the Jasper reports
		// deleted there are among the orphans removed here. Filters whose template still exists
		// are kept.
		int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);
		log.info("Cleaning up obsolete report filters: rows=" + rowsAffected);
	}

	// Database version changes 534 to 535
	
	/**
	 * Recomputes the start date of activity rows from their start seconds where the stored
	 * start date lies before the year 2000.
	 */
	public void upgradeDatabaseVersion534ToVersion535() {
		// The dialect supplies the table name, the seconds-to-date conversion and the date literal
		// used as the cutoff.
		IDatabaseDialect dialect = connection.getDialect();
		
		// Build the startDate and startSecs column names by hand.
		String sqlStartDate = dialect.getNormalizedTableNameForFields("activity") + "_startDate";
		// The names follow the pattern <normalized table>_<field>, so they only line up with the
		// real columns while the dialect names activity columns that way.
		String sqlStartSecs = dialect.getNormalizedTableNameForFields("activity") + "_startSecs";
		// This yields a dialect-specific SQL expression that turns the Unix seconds column into a
		// date-time. For example, 946684800 seconds gives 2000-01-01 00:00:00 UTC.
		String sqlSecsToDate = dialect.getSqlConvertUnixSecondsToDateTime(sqlStartSecs);
		
		// Only rows whose stored start date lies before 2000-01-01 UTC are rewritten; later dates
		// are left untouched. Running this again recomputes the same value from startSecs, so it
		// is repeatable.
		String sqlUpdateColumn = Strings.substitute(
			"UPDATE {0} SET {1} = {2} WHERE {1} < {3}",
				new String[] { dialect.getNormalizedTableName("activity"),
								sqlStartDate,
								sqlSecsToDate,
								dialect.getDateConstant(UtcDateUtils.UTC(new UtcDateUtils.Year(2000), 1, 1)) });
		// The affected row count is not used; no rows matching is a normal outcome.
		executeQueryIgnoreResult(connection.getConnection(), sqlUpdateColumn);
	}

  /**
   * Runs the query with a row cap no larger than the dialect's maximum. The caller owns the
   * returned iterator and must close it. On an SQL error the statement is closed and the error is
   * rethrown as CollaboratorDatabaseException.
   */
  protected ResultSetQueryResultIterator executeQuery(Connection connection, int maxResults, String query) {
    if (log.isDebugEnabled()) {
      log.debug("Executing query: " + query);
    }

    // The dialect comes from this object's DatabaseConnection field, which the java.sql.Connection
    // parameter of the same name hides.
    IDatabaseDialect dialect = this.connection.getDialect();
    // With a dialect maximum of 1000, a request for 1 row gives 1, and a request for 50000 gives
    // 1000.
    int realMaxResults = Math.min(dialect.getMaximumLimit(), maxResults);

    Statement statement = null;
    try {
      statement = connection.createStatement();

      // The dialect may rewrite the query to apply the limit, so the rewritten text is what gets
      // executed and logged.
      query = dialect.setMaxRows(statement, query, realMaxResults);

      statement.execute(query);
      ResultSet rs = statement.getResultSet();
      return new ResultSetQueryResultIterator(rs, dialect);
    } catch (SQLException sqle) {
      this.connection.logSqlError(sqle, query, null);

      if (statement != null) {
        try { statement.close(); } catch (SQLException e) { log.warn("Exception closing statement.", e); }
      }
      throw new CollaboratorDatabaseException("Exception occurred executing query:\n" + query, sqle);
    }
  }

  /**
   * Returns the first column of the first row, or defaultValue when there is no row or the row has
   * no columns. The iterator is closed even if read throws.
   */
  protected Object executeQueryScalar(Connection connection, String query, Object defaultValue) {
    ResultSetQueryResultIterator rs = executeQuery(connection, 1, query);
    try {
      Object[] row = rs.read();
      if (row == null || row.length == 0) {
        return defaultValue;
      } else {
        return row[0];
      }
    } finally {
      rs.close();
    }
  }

  public void upgradeDatabaseVersion535ToVersion536()
  {
    DataValidator validator = new DataValidator(1, 1).setSince(536);
    addColumnIfNotAlreadyExists("scmconfig", "attachFromServer", Character.class, validator, 'N');

    IDatabaseDialect dialect = connection.getDialect();
    String scmConfigTable = dialect.getNormalizedTableName("scmconfig");
    String scmConfigTableForFields = dialect.getNormalizedTableNameForFields("scmconfig");
    String attachFromServerField = dialect.getNormalizedFieldName(scmConfigTableForFields, "attachFromServer");
    String sql = Strings.substitute("UPDATE {0} SET {1} = {2}",
      new String[] {scmConfigTable, attachFromServerField, dialect.getStringConstant('Y')});
    // Every existing row is set to 'Y'. The 'N' passed above is only the value used while adding
    // the column.
    executeQueryIgnoreResult(connection.getConnection(), sql);
  }
  
  public void upgradeDatabaseVersion536ToVersion537() {
    this.createNewTable(com.welvitro.ccollab.datamodel.DiffPair.class, false, 537);
    this.createNewTable(com.welvitro.ccollab.datamodel.DiffEl.class, false, 537);
    
    //Only save the last 20k diffs
    purgeDiffs(20000);
  }

  public void upgradeDatabaseVersion537ToVersion538()
  {
    IDatabaseDialect dialect = connection.getDialect();
    String reportFilterTable = dialect.getNormalizedTableName("reportFilter");
    String reportFilterTableFields = dialect.getNormalizedTableNameForFields("reportFilter");
    String constantFieldDefaultValue = dialect.getStringConstant("");
    String constantFilterString = dialect.getStringConstant("com.welvitro.ccollab.report.FilterString");
    String constantChangelistId = dialect.getStringConstant("ChangelistId");
    // Field names are the per-table prefix plus an underscore and the field name. Only rows whose
    // parametername is 'ChangelistId' get an empty default value and the FilterString class name.
    String sql = Strings.substitute("UPDATE {0} SET {0}.{1}_defaultvalue={2}, {0}.{1}_classname={3} WHERE {0}.{1}_parametername={4}",
      new String[] {reportFilterTable, reportFilterTableFields, constantFieldDefaultValue,
                    constantFilterString, constantChangelistId});
    executeQueryIgnoreResult(connection.getConnection(), sql);
  }

  public void upgradeDatabaseVersion538ToVersion539() throws CollaboratorDatabaseException {
    addColumnIfNotAlreadyExists("version", "changelistCommitId", Integer.class,
        Version.CHANGELIST_COMMIT_ID_DATA_VALIDATOR, 0);
  }

  public void upgradeDatabaseVersion539ToVersion540() {
  }

  public void upgradeDatabaseVersion600ToVersion601()
  {
	  addColumnIfNotAlreadyExists("metadatadescription", "perUser", Character.class, MetaDataDescription.PER_USER_DATA_VALIDATOR, 'N');
	  addColumnIfNotAlreadyExists("metadatavaluecharacter", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluedate", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavalueinteger", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluestring", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluestringbig", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
  }

  public void upgradeDatabaseVersion601ToVersion602()
  {
	  try {
		  // A failure to drop this table aborts the upgrade, unlike the issue table drop further
		  // down, which only logs a warning.
		  connection.deleteTable(connection.getDialect().getNormalizedTableName("phase"));
	  } catch (SQLException sqle) {
		  log.fatal("Failure upgrading from database version 601 to 602", sqle);
		  throw new CollaboratorDatabaseException(sqle);
	  }
  }

  public void upgradeDatabaseVersion602ToVersion603()
  {
	  addColumnIfNotAlreadyExists("comment", "publishState", String.class, Comment.PUBLISH_STATE_VALIDATOR, PublishState.SENT.getCode());
	  addColumnIfNotAlreadyExists("role", "redactCommentPrivileges", Character.class, Role.REDACT_COMMENT_PRIVILEGES_VALIDATOR, Role.RedactPrivilege.SELF.getCode());
  }
  
  public void upgradeDatabaseVersion603ToVersion604()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String addIndexSql = dialect.getSqlAddIndex("activity", "startdate");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.startDate");
  }
  
  public void upgradeDatabaseVersion604ToVersion605()
  {
    createNewTable(GroupAdmins.class, false, 605);
  }

  public void upgradeDatabaseVersion605ToVersion606()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    
    String addIndexSql = dialect.getSqlAddIndex("activity", "userId","startDate");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_startDate");
    
    addIndexSql = dialect.getSqlAddIndex("activity", "userId","reviewId");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_reviewId");
  }
  
  public void upgradeDatabaseVersion606ToVersion607()
  {
  	createNewTable(LabeledLocation.class, true, 607);
  }
    
  public void upgradeDatabaseVersion607ToVersion608()
  {
  	createNewTable(ReviewEvent.class, true, 608);
  }

  // nothing yet...
  public void upgradeDatabaseVersion608ToVersion609()
  {
  }
  
  //correct any MetaDataValueIntegers that reference select items from the wrong meta data
  public void upgradeDatabaseVersion609ToVersion610()
  {
    IDatabaseDialect dialect = connection.getDialect();
    
    String mdviTable = dialect.getNormalizedTableName("metadatavalueinteger");
    String mdviColumnPrefix = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
    String mdviColumnId = mdviColumnPrefix + "_id";
    String mdviColumnFieldId = mdviColumnPrefix + "_fieldId";
    String mdviColumnValue = mdviColumnPrefix + "_value";
    
    String mdsiTable = dialect.getNormalizedTableName("metadataselectitem");
    String mdsiColumnPrefix = dialect.getNormalizedTableNameForFields("metadataselectitem");
    String mdsiColumnId = mdsiColumnPrefix + "_id";
    String mdsiColumnFieldId = mdsiColumnPrefix + "_fieldId";
    
    String mddTable = dialect.getNormalizedTableName("metadatadescription");
    String mddColumnPrefix = dialect.getNormalizedTableNameForFields("metadatadescription");
    String mddColumnId = mddColumnPrefix + "_id";
    String mddColumnType = mddColumnPrefix + "_type";
    
    //pseudo(ish) sql:
    //SELECT i.id, s.rightFieldId
    //FROM MetaDataValueInteger i, MetaDataSelectItem s, MetaDataDescription d 
    //WHERE i.value = s.id AND i.fieldId != s.rightFieldId AND i.fieldId = d.id AND (d.type = 'B' OR d.type = 'M')
    StringBuilder selectSql = new StringBuilder();
    selectSql.append("SELECT i." + mdviColumnId + ", s." + mdsiColumnFieldId); 
    selectSql.append(" FROM " + mdviTable + " i, " + mdsiTable + " s, " + mddTable + " d");
    selectSql.append(" WHERE (i." + mdviColumnValue + " = s." + mdsiColumnId + ")");
    selectSql.append(" AND (i." + mdviColumnFieldId + " != s." + mdsiColumnFieldId + ")");
    selectSql.append(" AND (i." + mdviColumnFieldId + " = d." + mddColumnId + ")");
    // Only description types 'B' and 'M' are corrected. Each returned row gives the value's id and
    // the field id of the select item it references.
    selectSql.append(" AND (d." + mddColumnType + " = 'B' OR d." + mddColumnType + " = 'M')");
    ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), selectSql.toString());
    
    //pseudo(ish) sql:
    //UPDATE MetaDataValueInteger
    //SET fieldId = {1}
    //WHERE id = {0}
    String updateSql = "UPDATE " + mdviTable
                       + (" SET " + mdviColumnFieldId + " = {1}")
                       + (" WHERE " + mdviColumnId + " = {0}");
    
    try
    {
      // Reads every row and closes the iterator before any UPDATE is issued, so the updates never
      // run while the select's result set is open.
      List<Object[]> results = TypedInputStreamUtils.readAllAndCloseAlways(iter);
      for(Object[] record : results)
      {
        Integer row = dialect.convertSqlToInteger(record[0]);
        Integer correctFieldId = dialect.convertSqlToInteger(record[1]);
        // The array order must match the template: {0} is the value row id, {1} the corrected
        // field id.
        String sql = Strings.substitute(updateSql, new String[] { dialect.getIntegerConstant(row),
                                                                  dialect.getIntegerConstant(correctFieldId) });
        executeQueryIgnoreResult(connection.getConnection(), sql);
      }
    }
    catch(IOException e)
    {
      // The error is logged with its cause and the upgrade is aborted.
      log.fatal("Error upgrading from db version 609 to 610", e);
      throw new CollaboratorDatabaseException(e);
    }
  }
  
  //delete the Issue table  
  public void upgradeDatabaseVersion610ToVersion611() 
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    DialectTable issue = new DialectTable(dialect, "issue");
    try
    {
      dialect.deleteTable(connection, issue.getName(), false);
    }
    catch (SQLException e)
    {
      // A failed drop is tolerated so the upgrade can continue.
      log.warn("Could not drop table: " + issue.getName());
    }
  }
  
  public void upgradeDatabaseVersion611ToVersion612() 
  {
    DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
    addColumnIfNotAlreadyExists("notificationTemplate", "suppressed", Character.class, validator, 'N');
  }

  public void upgradeDatabaseVersion612ToVersion613() 
  {
    try
    {
      // Any failure creating the data class aborts the upgrade.
      engine.getImplData().createDataClass(LoginTicket.class.getName() + "Data", 613);
    }
    catch (Exception e)
    {
      log.fatal(e);
      throw new CollaboratorDatabaseException(e);
    }
  }
    
  //add an index to comment's type field
  public void upgradeDatabaseVersion613ToVersion614() 
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String addIndexSql = dialect.getSqlAddIndex("comment", "type");
    quietExecuteAddIndex(dialect, addIndexSql, "Comment.type");
  }
  
  
  
  public void purgeDiffs(int diffsToKeep)
  {
    IDatabaseDialect dialect = connection.getDialect();
    String diffElTable = dialect.getNormalizedTableName("diffel");
    String diffPairTable = dialect.getNormalizedTableName("diffpair");
    String diffElTableForFields = dialect.getNormalizedTableNameForFields("diffel");
    // This value is used as the prefix of the DiffPair id column in both the MAX query and the
    // delete.
    String diffPairTableForFields = dialect.getNormalizedTableNameForFields("diffpair");
    
    String sql = Strings.substitute("SELECT {0} FROM {1}",
      new String[] {dialect.getSqlMaxFunction(diffPairTableForFields + "_id"), diffPairTable});
    Number maxIdNumber = (Number) executeQueryScalar(connection.getConnection(), sql, 0);
    // MAX over an empty table yields one row holding NULL, so executeQueryScalar returns null here
    // rather than the default 0; the default only applies when no row comes back at all.
    if (maxIdNumber == null) return; //no diffs are yet present in the database
    Integer maxId = maxIdNumber.intValue();

    // Keeps ids from maxId - diffsToKeep upward: with maxId 25000 and 20000 to keep, the cutoff is
    // 5000 and ids 5000..25000 stay. Gaps in the ids make the kept count approximate, and a cutoff
    // of zero or less deletes nothing.
    Integer minIdToKeep = maxId.intValue() - diffsToKeep;
    if (minIdToKeep > 0)
    {
      sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
        new String[] {diffPairTable, diffPairTableForFields + "_id", dialect.getIntegerConstant(minIdToKeep)});
  
      executeQueryIgnoreResult(connection.getConnection(), sql);
      
      //and the same for the DiffElTable, filtered on the DiffPairId's
      sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
        new String[] {diffElTable, diffElTableForFields + "_diffpairid", dialect.getIntegerConstant(minIdToKeep)});
      executeQueryIgnoreResult(connection.getConnection(), sql);
    }
    
  }
  
  private void createExternalLinksTable(int databaseVersion)
  {
    //Make sure we don't already have the tables
    //If we are creating a brand new database this will make sure we don't double-create
    try
    {
      // Returns early when the table already exists, so a new database or a repeated upgrade never
      // creates the table or the bug-tracking link twice.
      if (connection.tableExists(ExternalLink.class.getName()))
        return;
    }
    catch (SQLException sqle)
    {
      log.fatal("Could not get table names to safely create external links table.", sqle);
      throw new CollaboratorDatabaseException(sqle);
    }

    try
    {
      engine.getImplData().createDataClass(ExternalLink.class.getName() + "Data", databaseVersion);
    }
    catch (Exception e)
    {
      log.fatal(e);
      throw new CollaboratorDatabaseException(e);
    }
    
    String bugPattern = (String) executeMetaDataQueryScalar(
        connection.getConnection(), "System", "bugid_from_comment", "metadatavaluestring", null);
    String bugUrl = (String) executeMetaDataQueryScalar(
        connection.getConnection(), "System", "bug_url", "metadatavaluestring", null);

    // A link is created only when both the pattern and the URL are non-empty. Otherwise the new
    // table stays empty.
    if (StringUtils.isNotEmpty(bugPattern) && StringUtils.isNotEmpty(bugUrl))
    {
      // The BUGID placeholder in the stored URL becomes $1 in the link URL.
      bugUrl = StringUtils.replace(bugUrl, "BUGID", "$1");
      
      engine.externalLinkCreate("Bug-Tracking Integration",
                                bugPattern,
                                false,
                                bugUrl,
                                "View issue $0"
                                );
    }
  }

  private void createReviewCreatorAndPhaseIndices()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String reviewTable = dialect.getNormalizedTableName("review");
    String addIndexSql = dialect.getSqlAddIndex(reviewTable, "creatorId");
    quietExecuteAddIndex(dialect, addIndexSql, "Review.creatorId");
    addIndexSql = dialect.getSqlAddIndex(reviewTable, "phaseId");
    quietExecuteAddIndex(dialect, addIndexSql, "Review.phaseId");
  }
  
  /**
   * One-time data fix to remove / merge users that have logins that match, if their lengths are different
   * (one has trailing or leading spaces).
   */
  private void cleanUpDuplicateLogins()
  {
    IDatabaseDialect dialect = getDatabaseDialect();

    String userTable = dialect.getNormalizedTableName("user");
    String userPrefix = dialect.getNormalizedTableNameForFields("user");
    String userIdField = dialect.getNormalizedFieldName(userPrefix, "id");
    String userLoginField = dialect.getNormalizedFieldName(userPrefix, "login");
    
    String trimmedUser1Login = dialect.getSqlTrimFunction("u1." + userLoginField);
    String trimmedUser2Login = dialect.getSqlTrimFunction("u2." + userLoginField);
    String lengthUser1Login = dialect.getSqlLengthFunction("u1." + userLoginField);
    String lengthUser2Login = dialect.getSqlLengthFunction("u2." + userLoginField);
    
    // Pairs users whose trimmed logins are equal. u1 is the shorter login and is kept; u2 is the
    // longer one and is merged away. Rows are ordered by the longer login's length.
    String locateIdsQuery = Strings.substitute(
        "SELECT u1.{1} shorter, u2.{1} longer FROM {0} u1, {0} u2 WHERE {2} = {3} AND {4} < {5}"
        + "ORDER BY {5} ASC",
        new String[] { userTable, userIdField, trimmedUser1Login, trimmedUser2Login,
            lengthUser1Login, lengthUser2Login });
    ResultSetQueryResultIterator queryResults = null;
    try
    {
      // Holds the ids already remapped; these are the ids deleted afterwards.
      HashSet<Integer> updatedIds = new HashSet<Integer>(30);
      queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), locateIdsQuery);
      for (Object[] result = queryResults.read(); result != null; result = queryResults.read())
      {
        Integer shorter = (Integer) result[0]; // user ID of the duplicate user that should be kept
        Integer longer = (Integer) result[1]; // user ID of the duplicate user that should be deleted
        // Each longer id is remapped only once, to the kept id from the first row that names it;
        // later rows for the same id are skipped.
        if (!updatedIds.contains(longer))
        {
          updateUserIdForeignKeys(dialect, longer, shorter);
          updatedIds.add(longer);
        }
      }

      log.info("Removing user accounts that contained duplicate logins.");
      // Users are deleted only after every foreign key has been moved to the kept id, so no row
      // still points at a deleted user.
      for (Integer updatedId : updatedIds)
      {
        String deleteUserQuery = Strings.substitute("DELETE FROM {0} WHERE {1}={2}",
            new String[] { userTable, userIdField, dialect.getIntegerConstant(updatedId) });
        executeQueryIgnoreResult(connection.getConnection(), deleteUserQuery);
      }
    }
    finally
    {
      // The iterator is closed whether or not the merge completes.
      if (queryResults != null)
        queryResults.close();
    }

    // For the remainder, just trim the logins
    log.info("Trimming leading and trailing spaces from remaining user logins");
    // Trimming runs only after the merge, because the merge query finds duplicates by comparing
    // trimmed logins of different lengths; trimming first would make every pair the same length
    // and hide them.
    String trimmedUserLogin = dialect.getSqlTrimFunction(userLoginField);
    String trimQuery = Strings.substitute("UPDATE {0} SET {1} = {2}",
        new String[] { userTable, userLoginField, trimmedUserLogin });
    executeQueryIgnoreResult(connection.getConnection(), trimQuery);
  }

  /**
   * Moves every reference to fromUser onto toUser. Only fields with a validator that
   * isPresentWhen(39) accepts, and whose foreign key class is UserData, are updated, across all
   * data classes.
   */
  private void updateUserIdForeignKeys(IDatabaseDialect dialect, Integer fromUser, Integer toUser)
  {
    String fromId = dialect.getIntegerConstant(fromUser);
    String toId = dialect.getIntegerConstant(toUser);
    String updateQueryFormat = "UPDATE {0} SET {1} = {2} WHERE {1} = {3}";
    for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
    {
      String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
      String sqlTablePrefix = dialect.getNormalizedTableNameForFields(clazz.getName());
      for (DataFieldInfo field : Engine.getFields(clazz))
      {
        if (field.getValidator() != null && field.isPresentWhen(39)
            && "com.welvitro.ccollab.datamodel.UserData".equals(field.getValidator().foreignKeyClass))
        {
          String sqlFieldName = dialect.getNormalizedFieldName(sqlTablePrefix, field.getName());
          String query = Strings.substitute(updateQueryFormat,
              new String[] { sqlTableName, sqlFieldName, toId, fromId });
          executeQueryIgnoreResult(connection.getConnection(), query);
        }
      }
    }
  }

    /**
     * Joins each value row to its description by field id and filters on category and title, using
     * the dialect's string comparison and quoting.
     */
    protected Object executeMetaDataQueryScalar(Connection databaseConnection, String category, String title, String rawMdvTable, Object defaultValue) {
        IDatabaseDialect dialect = connection.getDialect();
        String mddTable = dialect.getNormalizedTableName("metadatadescription");
        String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
        String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
        String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
        String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");
        String mdvTable = dialect.getNormalizedTableName(rawMdvTable);
        String mdvTableForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
        String mdvFieldFieldId = dialect.getNormalizedFieldName(mdvTableForFields, "fieldid");
        String mdvFieldValue = dialect.getNormalizedFieldName(mdvTableForFields, "value");
        return executeQueryScalar(databaseConnection, "SELECT mdv." + mdvFieldValue + " FROM " + mdvTable + " mdv, " + mddTable + " mdd" +
                " WHERE " +
                "mdd." + mddFieldId + '=' + "mdv." + mdvFieldFieldId + " AND " +
                dialect.getStringComparisonExpression("mdd." + mddFieldCategory, "=", dialect.getStringConstant(category)) + " AND " +
                dialect.getStringComparisonExpression("mdd." + mddFieldTitle, "=", dialect.getStringConstant(title)),
                defaultValue);
    }

    protected void updateMetaDataValueString(Connection databaseConnection, String category, String title, String rawMdvTable, String rawValue) {
        // Only the two string value tables are accepted; this holds only when assertions are
        // enabled.
        assert rawMdvTable.equals("metadatavaluestring") || rawMdvTable.equals("metadatavaluestringbig");
        IDatabaseDialect dialect = connection.getDialect();

        String tableMDD = dialect.getNormalizedTableName("metadatadescription");
        String fieldMDDId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
        String fieldMDDTitle = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";
        String fieldMDDCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";

        String tableMDV = dialect.getNormalizedTableName(rawMdvTable);
        String tableMDVForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
        String fieldMDVId = dialect.getNormalizedFieldName(tableMDVForFields, "id");
        String fieldMDVFieldId = dialect.getNormalizedFieldName(tableMDVForFields, "fieldId");
        String fieldMDVTargetId = dialect.getNormalizedFieldName(tableMDVForFields, "targetId");
        String fieldMDVValue = dialect.getNormalizedFieldName(tableMDVForFields, "value");

        // Only value rows with target id 0 are selected.
        String constantTargetId = dialect.getIntegerConstant(0);
        String constantFieldTitle = dialect.getStringConstant(title);
        String constantFilePattern = dialect.getStringConstant(rawValue);

        String idQuery = MessageFormat.format("SELECT mdv.{0} FROM {1} mdv, {2} mdd WHERE mdd.{3} = mdv.{4} AND mdd.{5} = {6} and mdv.{7} = {8} AND mdd.{9} = ?",
                                              fieldMDVId, tableMDV, tableMDD, fieldMDDId, fieldMDVFieldId, fieldMDDTitle, constantFieldTitle, fieldMDVTargetId, constantTargetId, fieldMDDCategory);
        List<Integer> ids = QueryResultStreamUtils.queryToIdList(queryDynamicReport(1000000 /* any random number big enough */, idQuery, Collections.<Object>singletonList(category)));
        // When no value row exists for this title and target, nothing is updated and no row is
        // inserted.
        if (ids.isEmpty()) {
            return;
        }

        // The ids are joined into a String first, so MessageFormat substitutes them verbatim
        // instead of applying locale number grouping.
        String query = MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} IN ( {4} )",
                                            tableMDV, fieldMDVValue, constantFilePattern, fieldMDVId, StringUtils.join(ids, ','));
        executeQueryIgnoreResult(connection.getConnection(), query);
    }

    protected void executeQueryIgnoreResult(Connection connection, String[] queries) {
        for (String query : queries) {
            executeQueryIgnoreResult(connection, query);
        }
    }

    protected int executeQueryIgnoreResult(Connection connection, String query) {
        return executeQueryIgnoreResult(connection, query, false);
    }

    protected int executeQueryIgnoreResult(Connection connection, String query, boolean quiet) {
        if (log.isDebugEnabled())
            log.debug("Executing: " + query);
        try {
            Statement statement = connection.createStatement();
            try {
                statement.execute(query);
                // The update count must be read before the statement is closed in the finally
                // block.
                return statement.getUpdateCount();
            } finally {
                statement.close();
            }
        }
        catch (SQLException sqle) {
            // Only errors the dialect does not classify as benign are logged and rethrown; with
            // quiet set, logging happens only when debug is enabled.
            if (!this.connection.getDialect().isBenignError(sqle)) {
                if (log.isDebugEnabled() || !quiet)
                    this.connection.logSqlError(sqle, query, null);
                throw new CollaboratorDatabaseException("Exception occurred executing query.", sqle);
            }
            // A benign error is swallowed and reported as -1, the same value JDBC gives for a
            // statement that produced a result set.
            return -1;
        }
    }

    protected String[] getColumnsInTable(Connection connection, String encodedTableName) {
        // The row limit of 1 is enough because only the result metadata is read; column names are
        // returned even for an empty table.
        ResultSetQueryResultIterator iter = executeQuery(connection, 1, "SELECT * FROM " + encodedTableName);
        try {
            return iter.getColumnNames();
        }
        finally {
            iter.close();
        }
    }
    protected boolean containsColumn(Connection connection, String encodedTableName, String columnName) {
        String[] columnNames = getColumnsInTable(connection, encodedTableName);
        columnName = columnName.toLowerCase();
        log.debug("scanning columns ending in: " + columnName);
        for(int c = 0; c < columnNames.length; ++c) {
            log.debug("column: " + columnNames[c]);
            // Matching is a case-insensitive suffix test, so a column named
            // "metadatadescription_title" matches "title", as would any other column ending in
            // that text.
            if(columnNames[c].toLowerCase().endsWith(columnName))
                return true;
        }
        return false;
    }

    protected boolean createNewTable(Class<? extends IEngineObject<?>> dataModelClass, boolean alwaysDropFirst, int databaseVersion) throws CollaboratorDatabaseException {
        try {
            // When alwaysDropFirst is true, the existence check is skipped and creation is always
            // attempted; otherwise an existing table returns false.
            if(!alwaysDropFirst && connection.tableExists(dataModelClass.getName())) return false;
        }
        catch (SQLException sqle) {
            log.fatal("Could not get table names to safely create table for " + dataModelClass.getName(), sqle);
            throw new CollaboratorDatabaseException(sqle);
        }
        try {
            // The data class name is the model class name with "Data" appended.
            engine.getImplData().createDataClass(dataModelClass.getName() + "Data", databaseVersion);
            return true; // created new table
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    protected <T> void addColumnIfNotAlreadyExists(String simpleTableName, String fieldName, Class<T> dataType,
                                                          DataValidator validator, T defaultValue) {
        IDatabaseDialect dialect = connection.getDialect();
        String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
        // The field name is used as given; the suffix match in containsColumn tolerates dialect
        // prefixes and case.
        String sqlFieldNameSqlConfigId = fieldName;

        if(!containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
            // The dialect may return several statements, which are executed in order.
            String[] sql = dialect.getSqlAddColumn(simpleTableName, sqlFieldNameSqlConfigId, dataType, validator, defaultValue);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
    }

    protected void deleteColumnIfExists(String simpleTableName, String fieldName) {
        IDatabaseDialect dialect = connection.getDialect();
        String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
        String sqlFieldNameSqlConfigId = fieldName;

        if(containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
            String sql = dialect.getSqlDeleteColumn(simpleTableName, sqlFieldNameSqlConfigId);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
    }

    protected int updateOrDeleteRowsByIds(String sqlPattern, List<Integer> ids) {
        int maxItemsPerInClause = connection.getDialect().getMaximumItemsForInClause();
        int countUpdatedRows = 0;
        // Ids are sent in chunks no larger than the dialect's IN-clause limit; for example, 2500
        // ids with a limit of 1000 become three statements of 1000, 1000 and 500 ids.
        for (List<Integer> idSubList : SmartBearUtils.splitList(ids, maxItemsPerInClause)) {
            if (idSubList.size() > 0) {
                String idList = StringUtils.join(idSubList.iterator(), ",");
                // Every "{0}" in the pattern is replaced literally, so unlike MessageFormat,
                // apostrophes in the pattern are not treated specially.
                String query = StringUtils.replace(sqlPattern, "{0}", idList);
                countUpdatedRows += executeQueryIgnoreResult(connection.getConnection(), query);
            }
        }
        // The result is the sum of the per-chunk update counts.
        return countUpdatedRows;
    }

    protected Date getLowerBoundDate(Date minDate) {
        if (minDate == null) {
            return Engine.MIN_DATABASE_DATE;
        }
        // A non-null date earlier than the database minimum is raised to that minimum.
        return CompareUtils.getLaterDate(Engine.MIN_DATABASE_DATE, minDate);
    }

    protected Date getUpperBoundDate(Date maxDate) {
        if (maxDate == null)  {
            // two days from now, in UTC
            return UtcDateUtils.UTC(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2));
        }
        // Without a maximum, the bound is two days after now (172,800,000 ms) rather than the
        // database maximum; a given date is capped at that maximum.
        return CompareUtils.getEarlierDate(Engine.MAX_DATABASE_DATE, maxDate);
    }

    protected void quietExecuteAddIndex(IDatabaseDialect dialect, String addIndexSql, String indexDescription) {
        try {
            executeQueryIgnoreResult(connection.getConnection(), addIndexSql, true);
        } catch (CollaboratorDatabaseException cde) {
            Throwable e = cde.getCause();
            // The cause is the SQLException wrapped by executeQueryIgnoreResult.
            final boolean isDuplicateIndex = dialect.isErrorDuplicateIndexName(e);
            if (isDuplicateIndex) {
                log.info("Index already existed: " + indexDescription + ".  Ignoring.");
            } else {
                log.error("Error creating index: " + indexDescription + ".", e);
            }
        }
    }

    /**
     * Numbers the pushpins of each review, changelist and file in the page coordinate table
     * and sets their initial version id.
     */
    @Override
    public void addPinNumberToPageCoordinate(boolean handleNotCompletedReviewOnly) {
        // The log reads "NOT COMPLETED" when only reviews not yet completed are handled, and "
        // COMPLETED" otherwise.
        log.info("Start of pushpin numbering update process for " + (handleNotCompletedReviewOnly ? "NOT" :"") + " COMPLETED reviews.");
        IDatabaseDialect dialect = connection.getDialect();

        final String pagecoordinate = "pagecoordinate";
        final String version = "version";
        final String review = "review";
        final String changelist = "changelist";
        final String joinreviewchangelist = "joinreviewchangelist";

        // Field Of pageCoordinate Table
        final String pagecoordinateTableName = dialect.getNormalizedTableName(pagecoordinate);
        final String pagecoordinateName = dialect.getNormalizedTableNameForFields(pagecoordinate);
        final String pagecoordinate_versionid = dialect.getNormalizedFieldName(pagecoordinateName, "versionid");
        final String pagecoordinate_pinnumber = dialect.getNormalizedFieldName(pagecoordinateName, "pinnumber");
        final String pagecoordinate_id = dialect.getNormalizedFieldName(pagecoordinateName, "id");
        final String pagecoordinate_initialVersionId = dialect.getNormalizedFieldName(pagecoordinateName, "initialVersionId");
        // Field Of version Table
        final String versionTableName = dialect.getNormalizedTableName(version);
        final String versionName = dialect.getNormalizedTableNameForFields(version);
        final String version_id = dialect.getNormalizedFieldName(versionName, "id");
        final String version_changelistid = dialect.getNormalizedFieldName(versionName, "changelistid");
        final String version_filepath = dialect.getNormalizedFieldName(versionName, "filepath");
        // Field Of review Table
        final String reviewTableName = dialect.getNormalizedTableName(review);
        final String reviewName = dialect.getNormalizedTableNameForFields(review);
        final String review_id = dialect.getNormalizedFieldName(reviewName, "id");
        final String review_phaseid = dialect.getNormalizedFieldName(reviewName, "phaseid");
        // Field Of changelist Table
        final String changelistTableName = dialect.getNormalizedTableName(changelist);
        final String changelistName = dialect.getNormalizedTableNameForFields(changelist);
        final String changelist_id = dialect.getNormalizedFieldName(changelistName, "id");
        final String changelist_scmid = dialect.getNormalizedFieldName(changelistName, "scmid");
        // Field Of joinReviewChangelist Table
        final String joinreviewchangelistTableName = dialect.getNormalizedTableName(joinreviewchangelist);
        final String joinreviewchangelistName = dialect.getNormalizedTableNameForFields(joinreviewchangelist);
        final String joinreviewchangelist_changelistid = dialect.getNormalizedFieldName(joinreviewchangelistName, "changelistid");
        final String joinreviewchangelist_reviewid = dialect.getNormalizedFieldName(joinreviewchangelistName, "reviewid");

        StringBuilder pageCoordinateSQL = new StringBuilder(BIG_BUFFER_LENGTH);
        pageCoordinateSQL.append(" SELECT p." + pagecoordinate_id + ", v." + version_filepath + ", c." + changelist_scmid + ", r." + review_id);
        pageCoordinateSQL.append(" FROM ");
        pageCoordinateSQL.append(pagecoordinateTableName + " p ");
        pageCoordinateSQL.append(" INNER JOIN " + versionTableName + " v on (p." + pagecoordinate_versionid + "= v." + version_id + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + changelistTableName + " c on (c." + changelist_id + " = v." + version_changelistid + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + joinreviewchangelistTableName + " j on (j." + joinreviewchangelist_changelistid + " = c." + changelist_id + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + reviewTableName + " r on (r." + review_id + " = j." + joinreviewchangelist_reviewid + ") ");
        pageCoordinateSQL.append(" WHERE ");

        // true selects reviews whose phase id is not 5, and false selects only those whose phase
        // id is 5.
        if(handleNotCompletedReviewOnly) {
            pageCoordinateSQL.append(review_phaseid  + " <> 5 ");
        } else {
            pageCoordinateSQL.append(review_phaseid  + " = 5 ");
        }

        // Only pins without an initial version (0 or null) are selected, so a row that is given a
        // non-zero initial version below drops out of the next pass of the outer loop.
        pageCoordinateSQL.append(" and (p." + pagecoordinate_initialVersionId + " = 0 " + " or " +  " p."  + pagecoordinate_initialVersionId + " is null )");

        // The ordering keeps each group of pins with the same review, scm id and file path
        // together, so numbering can restart on each key change. Within a group pins are numbered
        // by id; for example ids 7, 9 and 12 on one file get pin numbers 1, 2 and 3.
        pageCoordinateSQL.append(" ORDER BY r." + review_id  + ", c." + changelist_scmid + ", v." + version_filepath + ", p." + pagecoordinate_id);

        StringBuilder baseVersionIdSQL = new StringBuilder(BIG_BUFFER_LENGTH);
        baseVersionIdSQL.append("SELECT min(v." + version_id + ") FROM ");
        baseVersionIdSQL.append(versionTableName + " v ");
        baseVersionIdSQL.append(" INNER JOIN " + changelistTableName + " c on (c." + changelist_id + " = v." + version_changelistid + ") ");
        baseVersionIdSQL.append(" INNER JOIN " + joinreviewchangelistTableName + " j on (j." + joinreviewchangelist_changelistid + " = c." + changelist_id + ") ");
        baseVersionIdSQL.append(" INNER JOIN " + reviewTableName + " r on (r." + review_id + " = j." + joinreviewchangelist_reviewid + ") ");
        baseVersionIdSQL.append(" WHERE ");

        // Re-runs the selection until a pass updates nothing, so rows beyond the dialect's maximum
        // limit or left unnumbered by an earlier pass are handled in a later pass.
        int indexPinNumber = -1;
        int currentReviewId = -1;
        int currentScmId = -1;
        String currentVersionFilepath = "";

        int currentInitialVersionId = -1;

        while(true) {
            ResultSetQueryResultIterator queryResults =
                executeQuery(
                    connection.getConnection(),
                    dialect.getMaximumLimit(),
                    pageCoordinateSQL.toString());

            int totalUpdatedRows = 0;
            Object[] result = queryResults.read();
            while( result != null ) {
                int pageCoordinateId = ((Number) result[0]).intValue();
                String versionFilepath = (String) result[1];
                int scmId = ((Number) result[2]).intValue();
                int reviewId = ((Number) result[3]).intValue();

                // A new group starts on the first row, where -1 marks that no group is open yet,
                // or when the review, scm id or file path differs from the previous row.
                if((currentReviewId == -1) ||  (currentVersionFilepath.equals(versionFilepath) == false) || (currentReviewId != reviewId) || (currentScmId != scmId)) {
                    indexPinNumber = 1;
                    currentReviewId = reviewId;
                    currentScmId = scmId;
                    currentVersionFilepath = versionFilepath;

                    // Copies the shared prefix so each group appends its own conditions without
                    // changing the base query.
                    StringBuilder initialVersionIdSQL = new StringBuilder(baseVersionIdSQL);
                    initialVersionIdSQL.append(" r." + review_id);
                    initialVersionIdSQL.append(" = ");
                    initialVersionIdSQL.append(currentReviewId);
                    initialVersionIdSQL.append(" and c." + changelist_scmid);
                    initialVersionIdSQL.append(" = ");
                    initialVersionIdSQL.append(currentScmId);
                    initialVersionIdSQL.append(" and v." + version_filepath);
                    initialVersionIdSQL.append(" = ");
                    // Single quotes in the path are doubled to keep it a valid SQL literal; for
                    // example a/b's.txt becomes 'a/b''s.txt'.
                    initialVersionIdSQL.append("'" + currentVersionFilepath.replace("'","''") + "'");

                    // The initial version is the smallest version id for the same file path and
                    // scm id within this review. It is queried once per group and reused for every
                    // pin in that group. A missing result becomes 0.
                    Number tempVersionId =
                            (Number) executeQueryScalar(
                                    connection.getConnection(),
                                    initialVersionIdSQL.toString(),
                                    0);
                    currentInitialVersionId = (tempVersionId != null) ? tempVersionId.intValue() : 0;
                }

                // The post-increment writes the current pin number and leaves the next one for the
                // following row of the same group.
                String updateSQL = "UPDATE " + pagecoordinateTableName + " SET " + pagecoordinate_pinnumber + "=" + indexPinNumber++ + ", " +
                pagecoordinate_initialVersionId + " = " + currentInitialVersionId + " WHERE " + pagecoordinate_id + "=" + pageCoordinateId ;
                executeQueryIgnoreResult(connection.getConnection(), updateSQL);

                totalUpdatedRows++;
                result = queryResults.read();
            }
            // The iterator is closed before the next pass opens a new query.
            queryResults.close();
            // A pass that updated no row ends the method.
            if(totalUpdatedRows == 0) {
                return;
            }
            log.info(totalUpdatedRows + " pushpins were updated.");
        }
    }

    public Number getLicenseCountReachedForPeriod(Date startDate, Date endDate) {
        IDatabaseDialect dialect = connection.getDialect();

        String tableName = dialect.getNormalizedTableName(LicenseCountReached.class.toString());
        String actionDateField = dialect.getNormalizedFieldName(tableName, "actionDate");

        // Both ends of the period are inclusive.
        return (Number) executeQueryScalar(connection.getConnection(),
                    "SELECT COUNT(*) FROM " + tableName + " " +
                     "WHERE " + actionDateField + " >= " + dialect.getDateConstant(startDate) + " AND " + actionDateField + " <= " + dialect.getDateConstant(endDate),
                0);
    }

    public int removeInvalidSubscriptions(IDiagnosticRunner runner) {
        IDatabaseDialect dialect = connection.getDialect();
        String subscriptionTable = dialect.getNormalizedTableName("subscription");
        String subscriptionIdField = dialect.getNormalizedFieldName(subscriptionTable, "id");

        String authorIdField = dialect.getNormalizedFieldName(subscriptionTable, "authorid");
        String filePatternField = dialect.getNormalizedFieldName(subscriptionTable, "filePattern");

        // A subscription counts as invalid when its author id is 0 and its file pattern is the
        // empty string. The clause uses the alias s, so both the count and the delete must name
        // the table with that alias.
        String whereClause = "WHERE ( + s." + authorIdField + " = " + dialect.getIntegerConstant(0) + ") AND " +
                dialect.getStringComparisonExpression("s." + filePatternField, "=", dialect.getStringConstant(""));

        // first, count ... how many
        String sqlSelect = "SELECT COUNT( s." + subscriptionIdField + " )" +
                " FROM " + subscriptionTable + " s " +
                whereClause;

        // The count is taken first so that a clean database is reported as SUCCESS without running
        // a DELETE. The number returned and reported is this count, not the row count of the
        // delete.
        Object result = executeQueryScalar(connection.getConnection(), sqlSelect, 0);
        int numDelete = ((Number) result).intValue();

        if (numDelete == 0) {
            runner.registerDiagnosticCompletion("Invalid Subscriptions", IDiagnosticRunner.Result.SUCCESS, "No invalid subscriptions found");
            return 0;
        }

        // otherwise, let's delete the items
        String sqlDelete = "DELETE FROM " + subscriptionTable + " s " + whereClause;
        executeQueryIgnoreResult(connection.getConnection(), sqlDelete);

        // FAILURE here means invalid rows were present, even though they have now been removed.
        runner.registerDiagnosticCompletion("Invalid Subscriptions", IDiagnosticRunner.Result.FAILURE, "Found and removed " + numDelete + " invalid subscriptions");

        return numDelete;
    }

	/**
	 * Only data versions 605, 817 and 821 add indexes; every other version is a no-op. Column
	 * order in each composite index follows the argument order.
	 */
	@Override
	public void createComplexIndexes(int currDataVersion) {
		IDatabaseDialect dialect = connection.getDialect();
		switch (currDataVersion) {
			case 605: {
				String activityTable = dialect.getNormalizedTableNameForFields("activity");
				String addIndexSql = dialect.getSqlAddIndex(activityTable, "userId", "startDate");
				// Version 605 goes through quietExecuteAddIndex, unlike 817 and 821, which run the
				// index SQL directly.
				quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_startDate");
				addIndexSql = dialect.getSqlAddIndex(activityTable, "userId", "reviewId");
				quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_reviewId");
				break;
			}
			case 817: {
				String userversionActionTable = dialect.getNormalizedTableNameForFields("userVersionAction");
				String addIndexSql = dialect.getSqlAddIndex(userversionActionTable, "actionDate", "userId");
				executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
				break;
			}
			case 821: {
				String remoteusermappingTable = dialect.getNormalizedTableNameForFields("remoteUserMapping");
				String addIndexSql = dialect.getSqlAddIndex(remoteusermappingTable, "userId", "remoteSystemId",
						"remoteUsername");
				executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public int deleteOldNotificationsData( IDiagnosticRunner runner )
	{
		final int MAX_NOTIFICATION_AGE_DAYS = 90;
		
		// A null runner is accepted here, and the deletion still runs without reporting.
		// fixDatabaseData and fixUserLoginsDifferingByCase call the runner unconditionally.
		boolean runningInteractively = (runner != null);
		
		Connection dbConn = connection.getConnection();
		IDatabaseDialect dialect = connection.getDialect();

		java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime( com.welvitro.util.UtcDateUtils.UTC() );
		// The cutoff is the current UTC time minus 90 days, and rows strictly older than that are
		// deleted. A notification created 91 days before the run goes, and one created 89 days
		// before stays.
		cal.add( java.util.Calendar.DAY_OF_MONTH, -MAX_NOTIFICATION_AGE_DAYS );

		String sqlCutoffDate = dialect.getDateConstant( cal.getTime() );
		String sqlNotificationTable = dialect.getNormalizedTableName("notification");
		String sqlNotificationCreatedOnField = dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields("notification"), "createdOn" );
		
		String deleteQuery = "DELETE FROM " + sqlNotificationTable + " WHERE " +
			sqlNotificationCreatedOnField +	" < " + sqlCutoffDate;
		
		int deletedCount = executeQueryIgnoreResult(dbConn, deleteQuery);

		if (runningInteractively) {
			IDiagnosticRunner.Result res;
			String comment;

			// A negative count is treated as a query error. It is returned to the caller
			// unchanged.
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

	@Override
	public void fixAllUsersMissingMembers(IDiagnosticRunner runner) {
		

		// Without the built-in group nothing can be repaired, so the diagnostic fails and stops.
		GroupDescription allUsersGroup = runner.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
		if(null == allUsersGroup){
			runner.registerDiagnosticCompletion("locate_all_users_group",
					IDiagnosticRunner.Result.FAILURE, "Unable to locate built in group 'All Users'");
			return;
		}

		Set<User> usersNotInAllUsers = findUsersNotInAllUsers(runner, allUsersGroup);
		if(usersNotInAllUsers.isEmpty()){
			runner.registerDiagnosticCompletion("verify_all_users_consistent",
					IDiagnosticRunner.Result.SUCCESS, "Group 'All Users' contained all of the known users in the system");
			return;
		}

		// The count is taken before the set is replaced by the re-check below, so the success
		// message reports how many users were repaired.
		int numOrphanedUsers = usersNotInAllUsers.size();

		// The copy and sort are done only when debug logging is on, to avoid the cost otherwise.
		if(log.isDebugEnabled()){
			List<User> sortable = new ArrayList<>(usersNotInAllUsers);
			Collections.sort(sortable);
			log.debug("Users not in group 'All Users': " + sortable);
		}

		for(User user : usersNotInAllUsers){
			runner.getEngine().associateUserWithGroup(user, allUsersGroup);
			log.info("User " + user.getLogin() + " associated with group " + allUsersGroup.getDisplayName());
		}
		// Re-reads membership after associating, so the result reflects what the engine actually
		// stored, not what was attempted.
		usersNotInAllUsers = findUsersNotInAllUsers(runner, allUsersGroup);
		if(!usersNotInAllUsers.isEmpty()){
			runner.registerDiagnosticCompletion("associate_orphaned_users_with_all_users_group",
					IDiagnosticRunner.Result.FAILURE, "Unable able to associate the following users with " +
					"Group 'All Users': " + usersNotInAllUsers);
		}else{
			runner.registerDiagnosticCompletion("associate_orphaned_users_with_all_users_group",
					IDiagnosticRunner.Result.SUCCESS, "Associated " + numOrphanedUsers + " orphaned users " +
					"with Group 'All Users'" );
		}
	}

    @Override
    public IQueryResultStream queryArchivableAttachments(Date thresholdDate) {
        IDatabaseDialect dialect = connection.getDialect();
        String query = getArchiveAttachmentsQuery(thresholdDate);
        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), query);
    }

	@Override
	public boolean queryGroupDeepContainsGroup( int sourceGroupId, int targetGroupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String srcGroupConstant = dialect.getIntegerConstant( sourceGroupId );
		String tgtGroupConstant = dialect.getIntegerConstant( targetGroupId );
		final String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		StringBuilder sql = new StringBuilder( " FROM " ).append( groupAncestryTable );
		sql.append( " WHERE " ).append( ancestorIdField ).append( '=' ).append( srcGroupConstant );
		sql.append( " AND " ).append( descendantIdField ).append( '=' ).append( tgtGroupConstant );

		String sqlString = dialect.getSqlCheckIfExist( sql.toString() );
		Object matches = executeQueryScalar( connection.getConnection(), sqlString, null );
		return ( ( Number )matches ).intValue() > 0;
	}

	@Override
	public IQueryResultStream queryGroupsDeepByUser( int userId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String userConstant = dialect.getIntegerConstant( userId );
		final String groupUsersTable = dialect.getNormalizedTableName( "GroupUsers" );
		final String groupUsersTableForFields = dialect.getNormalizedTableNameForFields( "GroupUsers" );
		final String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String userIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "userId" );
		String groupIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "groupId" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		StringBuilder sql = new StringBuilder();

		// Each group the user belongs to directly contributes its ancestors here and its
		// descendants in the second SELECT. UNION removes groups reached both ways, and self rows
		// bring in the direct groups themselves.
		sql.append( "SELECT ancestry." ).append( ancestorIdField );
		sql.append( " FROM " ).append( groupUsersTable ).append( " groupUsers, " ).append( groupAncestryTable ).append(
				" ancestry" );
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant )
				.append( " AND " );
		sql.append( "groupUsers." ).append( groupIdField ).append( '=' ).append( "ancestry." ).append(
				descendantIdField );

		sql.append( " UNION " );

		sql.append( "SELECT ancestry." ).append( descendantIdField );
		sql.append( " FROM " ).append( groupUsersTable ).append( " groupUsers, " ).append( groupAncestryTable ).append(
				" ancestry" );
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant )
				.append( " AND " );
		sql.append( "groupUsers." ).append( groupIdField ).append( '=' ).append( "ancestry." ).append(
				ancestorIdField );

		// At most 1000 rows are returned, unlike the dialect maximum used by the other queries.
		return executeQuery( connection.getConnection(), 1000, sql.toString() );
	}

	@Override
	public Integer queryLargestPinNumber(int initialVersionID) {
		final IDatabaseDialect dialect = connection.getDialect();
		final String pagecoordinateTable = dialect.getNormalizedTableName("pagecoordinate");
		final String initialVersionIdField = dialect.getNormalizedFieldName(pagecoordinateTable, "initialVersionid");
		final String pinNumberField = dialect.getNormalizedFieldName(pagecoordinateTable, "pinnumber");

		final StringBuilder query = new StringBuilder(BUFFER_LENGTH);
		query.append("SELECT ").append(dialect.getSqlMaxFunction(pinNumberField));
		query.append(" FROM " + pagecoordinateTable);
		// The id is an int, so it is appended as plain decimal text.
		query.append(" WHERE " + initialVersionIdField + " = " + initialVersionID);

		final Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0);
		return dialect.convertSqlToInteger(queryResult);
	}

	/**
	 * Collects the user ids of everyone tied to the review: assignees, comment authors, defect
	 * authors and the creator.
	 */
	@Override
	public IQueryResultStream queryReviewContributors(int reviewId) {
		IDatabaseDialect dialect = connection.getDialect();

		// the review ID is an int, so its constant is safe to stitch into the queries
		String reviewIdConstant = dialect.getIntegerConstant(reviewId);
		StringBuilder builder = new StringBuilder();


		// ================================
		// for any assignment, put the user in the list
		{
			DialectTable table = new DialectTable(dialect, Assignment.class);

			builder = new StringBuilder();
			builder.append("SELECT ").append(table.get("userid"));

			builder.append(" FROM ").append(table.getName());

			builder.append(" WHERE ");
			builder.append(table.get("reviewid")).append(" = ").append(reviewIdConstant);
		}
		String sqlAssignments = builder.toString();



		// ================================
		// for any comment, put the author in the list
		StringBuilder commentBuilder = new StringBuilder();
		{
			// a reference to the comment table so we can pull out a comment's author
			DialectTable commentTable = new DialectTable(dialect, Comment.class);

			commentBuilder = new StringBuilder();
			commentBuilder.append("SELECT ").append(commentTable.get("userid"));

			commentBuilder.append(" FROM ").append(commentTable.getName());

			commentBuilder.append(" WHERE ");
			commentBuilder.append(commentTable.get("reviewid")).append(" = ").append(reviewIdConstant);
		}
		String sqlComments = commentBuilder.toString();



		// ================================
		// for any defect, put its author in the list
		StringBuilder defectBuilder = new StringBuilder();
		{
			DialectTable defectTable = new DialectTable(dialect, Defect.class);

			defectBuilder = new StringBuilder();
			defectBuilder.append("SELECT ").append(defectTable.get("userid"));

			defectBuilder.append(" FROM ").append(defectTable.getName());

			defectBuilder.append(" WHERE ");
			defectBuilder.append(defectTable.get("reviewid")).append(" = ").append(reviewIdConstant);
		}
		String sqlDefects = defectBuilder.toString();



		// ================================
		// put the owner/creator of the review in the list
		StringBuilder reviewBuilder = new StringBuilder();
		{
			DialectTable reviewTable = new DialectTable(dialect, Review.class);

			reviewBuilder = new StringBuilder();
			reviewBuilder.append("SELECT ").append(reviewTable.get("creatorid"));

			reviewBuilder.append(" FROM ").append(reviewTable.getName());

			reviewBuilder.append(" WHERE ");
			reviewBuilder.append(reviewTable.get("id")).append(" = ").append(reviewIdConstant);
		}
		String sqlReview = reviewBuilder.toString();

		StringBuilder sql = new StringBuilder();
		// UNION, not UNION ALL, drops duplicates, so a user who both commented and is assigned
		// appears once.
		sql.append(sqlAssignments).append(" UNION ");
		sql.append(sqlComments).append(" UNION ");
		sql.append(sqlDefects).append(" UNION ");
		sql.append(sqlReview);

		// At most 1000 contributor ids are returned.
		return executeQuery(connection.getConnection(), 1000, sql.toString());
	}

    /**
     * Yields each distinct customfieldtemplateid that is referenced by at least one review.
     */
    public IQueryResultStream queryUsedReviewTemplates() {
        IDatabaseDialect dialect = connection.getDialect();

        StringBuilder sql = new StringBuilder( 300 );
	    String reviewTable = dialect.getNormalizedTableName("review");
	    String ruleTemplateField = dialect.getNormalizedFieldName(reviewTable, "customfieldtemplateid");

        sql.append("SELECT DISTINCT " + ruleTemplateField + "\n");
        sql.append("FROM " + reviewTable + "\n");

        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    /**
     * Yields each distinct roleid that is referenced by at least one review template.
     */
    public IQueryResultStream queryUsedRoleTemplates() {
        IDatabaseDialect dialect = connection.getDialect();

        StringBuilder sql = new StringBuilder( 300 );
	    String reviewTemplateTable = dialect.getNormalizedTableName("reviewtemplate");
	    String RoleIdField = dialect.getNormalizedFieldName(reviewTemplateTable, "roleid");

        sql.append("SELECT DISTINCT " + RoleIdField + "\n");
        sql.append("FROM " + reviewTemplateTable + "\n");

        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    public void removeOldItemsFromChecklistItem(Integer checklistId) {
        IDatabaseDialect dialect = connection.getDialect();

        String checklistItemTable = dialect.getNormalizedTableName("ChecklistItem");
        String checklistIdField = dialect.getNormalizedFieldName(checklistItemTable, "checklistId");

        // Same pattern as above: every ChecklistItem row of that checklist is deleted.
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(checklistId);
        updateOrDeleteRowsByIds("DELETE FROM " + checklistItemTable + " WHERE " + checklistIdField + " IN ( {0} )", ids);
    }

    public void removeOldItemsFromReviewChecklistItem(Integer reviewId) {
        IDatabaseDialect dialect = connection.getDialect();

        String reviewItemTable = dialect.getNormalizedTableName("ReviewChecklistItem");
        String reviewIdField = dialect.getNormalizedFieldName(reviewItemTable, "reviewId");

        // A one-element list is used because updateOrDeleteRowsByIds takes a list of ids for the
        // IN ( {0} ) placeholder. Every ReviewChecklistItem row of that review is deleted.
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(reviewId);
        updateOrDeleteRowsByIds("DELETE FROM " + reviewItemTable + " WHERE " + reviewIdField + " IN ( {0} )", ids);
    }

	@Override
	public void setStoredLicenseCodeBootstrapped( String companyKey, String licenseCodeList )
	{
		// The company key and the license list go to different value tables, the plain string
		// table and the big string table.
		setMetadataLicenseInfo( "metadatavaluestring", "license-company-key", companyKey );
		setMetadataLicenseInfo( "metadatavaluestringbig", "license-list", licenseCodeList );
	}

    @Override
    public void upgradeDatabaseVersion720ToVersion721()
    {
        // Existing assignments get signature status 'U'.
        addColumnIfNotAlreadyExists("assignment", "signaturestatus", Character.class, Assignment.SIGNATURE_STATUS_VALIDATOR, 'U');
    }

    @Override
    public void upgradeDatabaseVersion721ToVersion722()
    {
        //nothing changed.
    }

    @Override
    public void upgradeDatabaseVersion722ToVersion723()
    {
        //Review reject reasons moved from SystemGlobals to a User Defined Field
        //reviewtemplate.ReviewRejectReason        char            N
        //Keep values from SystemGlobal's review reject reasons and Custom Field review reject reasons
        try
        {
            IDatabaseDialect dialect = getDatabaseDialect();
            String rttable = dialect.getNormalizedTableName("reviewtemplate");
            dialect.getNormalizedFieldName("reviewtemplate", "id");
            dialect.getNormalizedFieldName("reviewtemplate", "rejReason");
            
            // Each old column is dropped only if it is present, so running this step again does
            // not fail on a missing column.
            if(containsColumn(connection.getConnection(), rttable, "reviewRejectReasons"))
            {
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(rttable, "reviewRejectReasons"));
            }
            if(containsColumn(connection.getConnection(), rttable, "useReviewRejectReasons"))
            {
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(rttable, "useReviewRejectReasons"));
            }

            // This validator allows exactly one character. Existing templates get 'N' until the
            // next step turns the flag on.
            addColumnIfNotAlreadyExists("reviewtemplate", "rejReason", Character.class, new DataValidator(1, 1), 'N');
       
            String mddTable = dialect.getNormalizedTableName("metadatadescription");
            String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
            String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
            String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
            String mddFieldDescription = dialect.getNormalizedFieldName(mddTableForFields, "description");
            String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
            String mddFieldType = dialect.getNormalizedFieldName(mddTableForFields, "type");
            String mddFieldMin = dialect.getNormalizedFieldName(mddTableForFields, "min");
            String mddFieldMax = dialect.getNormalizedFieldName(mddTableForFields, "max");
            String mddFieldValidator = dialect.getNormalizedFieldName(mddTableForFields, "validator");
            String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targettype");
            String mddFieldPeruser = dialect.getNormalizedFieldName(mddTableForFields, "peruser");
            String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");

            String tableItem = dialect.getNormalizedTableName("metadataselectitem");
            // The select-item columns are built by appending a suffix to the field prefix. The
            // description columns above come from getNormalizedFieldName instead.
            String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";
            String fieldItemTitle = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_title";

            //Do we have a custom field?
            List<Object[]> db_reasons  = QueryResultStreamUtils.resultsToList( executeQuery(connection.getConnection(), MAX_NUM_ITEMS_IN_DROPDOWN_FIELD_EVER, "SELECT " + fieldItemTitle + " FROM " + mddTable + " INNER JOIN " + tableItem + " ON " + mddFieldId + " = " + fieldItemFieldId + " WHERE " + mddFieldTitle + " = " + dialect.getStringConstant("Review Reject Reasons") ));
            
            //find the current string value.
            String reviewRejectReasons = engine.getSystemGlobals().getReviewRejectReasons();
            //compare and append if needed.
            String[] reasons = StringUtils.split(StringUtils.defaultString(reviewRejectReasons),"\r\n");
            ArrayList<String> upgradeReasons = new ArrayList<String>(Arrays.asList(reasons));
            for(Object[] db_reason : db_reasons)
            {
                String  reason = (String) db_reason[0];
                //its a case sensitive compare.
                if(upgradeReasons.contains(reason))
                {
                    continue;
                }
                upgradeReasons.add(reason);
            }
            // Existing reasons come first, then the new ones in query order. Globals "A\r\nB" plus
            // stored reasons "B" and "C" give "A\r\nB\r\nC".
            reviewRejectReasons = StringUtils.join(upgradeReasons, "\r\n");
         
            //save it into the new field 
            String tableMdvs = dialect.getNormalizedTableName("metadatavaluestringbig");
            String fieldMdvsValue = dialect.getNormalizedTableNameForFields(tableMdvs) + "_value";
            String fieldMdvsTargetId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_targetid";
            String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_fieldid";
            String fieldMdvsUserId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_userid";
            
            // A result of zero or less is taken to mean the field does not exist yet. In that case
            // it is created below and its generated key is used.
            int fieldId = getMetadatadescriptionID("review-reject-reasons");
            
            // The new field has title review-reject-reasons, type 'T', min 0, max 4000, perUser
            // 'N' and category System.
            if(fieldId <= 0)
            {
                //save the custom field
                Integer mddId = this.connection.executeInsertStatement(
                        mddTable,
                        mddFieldId,
                        "INSERT INTO " + mddTable + 
                        " (" +
                        mddFieldTitle + ',' +
                        mddFieldDescription + ',' +
                        mddFieldSeq  + ',' +
                        mddFieldType + ',' +
                        mddFieldMin + ',' +
                        mddFieldMax + ',' +
                        mddFieldValidator + ',' +
                        mddTargetTypeField + ',' +
                        mddFieldPeruser + ',' +
                        mddFieldCategory + 
                        ")" +
                        " VALUES ("+
                        dialect.getStringConstant("review-reject-reasons") + ',' +
                        dialect.getStringConstant("") + ',' +
                        "0" + ',' +
                        dialect.getStringConstant('T') + ',' +
                        "0" + ',' +
                        "4000" + ',' +
                        dialect.getStringConstant("") + ',' + 
                        dialect.getStringConstant("") + ',' +
                        dialect.getStringConstant("N") + ',' +
                        dialect.getStringConstant("System") +
                        ')',
                        false); 
                fieldId = mddId.intValue();
            }
            
            // The merged reasons are stored as a single value row with target id 0 and user id 0.
            String sql = "INSERT INTO " + tableMdvs + " ( " + fieldMdvsTargetId + "," + fieldMdvsFieldId + "," + fieldMdvsUserId  + "," + fieldMdvsValue + ") values ( 0, " + fieldId + ",0," + dialect.getStringConstant(reviewRejectReasons) + ")";
            executeQueryIgnoreResult(connection.getConnection(), sql);           

        }
        catch (SQLException e)
        {
            log.fatal("Could not upgrade from database version 722 To 723",e);
            throw new CollaboratorDatabaseException(e);
        }

    }

    @Override
    public void upgradeDatabaseVersion723ToVersion724()
    {
        //1. Find all Review Templates that use the Review Reject Reasons field
        //2. Turn on their rejReason flag.
        //3. Hide this field from the UI
       
        try
        {
            IDatabaseDialect dialect = getDatabaseDialect();
            String rttable = dialect.getNormalizedTableName("reviewtemplate");
            String rtFieldId = dialect.getNormalizedFieldName("reviewtemplate", "id");
            String rtFieldRejreason = dialect.getNormalizedFieldName("reviewtemplate", "rejReason");
           
            String mdvi = dialect.getNormalizedTableName("metadatavalueinteger");
            String mdviTargetId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_targetid"; 
            String mdviValue = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_value";
           
            // This lookup uses the title "Review Reject Reasons", while the previous step looks up
            // "review-reject-reasons".
            int fieldId = getMetadatadescriptionID("Review Reject Reasons");

            List<Object[]> db_reviewTempates  = QueryResultStreamUtils.resultsToList( executeQuery(connection.getConnection(), 10000, "SELECT " + mdviTargetId + " FROM " + mdvi + " WHERE " + mdviValue + " = " + fieldId + ""));
            
            String sql = null;          
           
            for(Object[] db_reviewTempate : db_reviewTempates)
            {
                // Casting to Number accepts whatever numeric type the driver returns for the
                // target id column.
                int reviewTempate_id =  ((Number)db_reviewTempate[0]).intValue();
               
                sql = "UPDATE " + rttable + " SET " + rtFieldRejreason + "='Y'" + " WHERE " + rtFieldId  + " =" + reviewTempate_id + "";
                executeQueryIgnoreResult(connection.getConnection(), sql);
            }

            //Hidden special case !
            //Hide the review reject reasons field by changing its seq to 99999
            String mddTable = dialect.getNormalizedTableName("metadatadescription");
            String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
            String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
            String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
           
            sql = "UPDATE " + mddTable + " SET " + mddFieldSeq + "=" + dialect.getIntegerConstant(99999) +  " WHERE " + mddFieldId + " =" +  fieldId + "";
            executeQueryIgnoreResult(connection.getConnection(), sql);          
        }
        catch (Exception e)
        {
            log.fatal("Could not upgrade from database version 723 To 7234",e);
            throw new CollaboratorDatabaseException(e);
        }

    }

    @Override
    public void upgradeDatabaseVersion724ToVersion725()
    {
        try
        {
            // The column gets a default of an empty string first, so the UPDATE below always has a
            // column to fill.
            addColumnIfNotAlreadyExists("defect", "externalname", String.class, Defect.EXTERNAL_NAME_VALIDATOR, "");
          
            // if the defect's state is external ('X') and the user defined field 'externalName' is defined then use that field value for the external name.
            IDatabaseDialect dialect = getDatabaseDialect();
          
            DialectTable defectTable = new DialectTable(dialect, "defect");

            DialectTable mddTable = new DialectTable(dialect, "metadatadescription");
            DialectTable mdvsTable = new DialectTable(dialect, "metadatavaluestring");

            // This correlated subquery returns a value only for the defect in the outer UPDATE,
            // and only when that defect's state is 'X'. It must yield at most one row per defect;
            // a second matching value row makes the UPDATE fail, and that failure is rethrown
            // below.
            String queryExternalName = "(SELECT " + mdvsTable.get("value") + " FROM" +
                " " + mddTable.getName() + " INNER JOIN " + mdvsTable.getName() + " ON (" + mddTable.get("id") + "=" + mdvsTable.get("fieldid") + ")" +
                " WHERE " + mddTable.get("category") + "=" + dialect.getStringConstant("SystemDefectFields") +
                " AND " + mddTable.get("title") + "=" + dialect.getStringConstant("externalName") +
                " AND " + mdvsTable.get("targetid") + "=" + defectTable.get("id") +
                " AND " + defectTable.get("state") + "=" + dialect.getStringConstant('X') + ")";
           
            // There is no WHERE clause, so every defect row is rewritten. Defects with no match
            // get an empty string through the dialect's null-value function instead of NULL.
            String update = "UPDATE " + defectTable.getName() + " SET " + defectTable.get("externalname") + "=" + dialect.getSqlNullValueFunction(queryExternalName, dialect.getStringConstant(""));
            executeQueryIgnoreResult(connection.getConnection(), update);
        }
        catch (Exception e)
        {
            log.fatal("Error upgrading from database version 724 to 725", e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion725ToVersion726()
    {
        // Existing groups are not review pools, and existing assignments get pool group id 0.
        addColumnIfNotAlreadyExists("GroupDescription", "reviewPool", Character.class, GroupDescription.FIELD_REVIEW_POOL_VALIDATOR, 'N');
        addColumnIfNotAlreadyExists("Assignment", "poolGroupId", Integer.class, Assignment.POOL_GROUP_ID_VALIDATOR, 0);
    }

    @Override
    public void upgradeDatabaseVersion726ToVersion727()
    {
        // Existing notifications get group id 0.
        addColumnIfNotAlreadyExists("Notification", "groupId", Integer.class, Notification.GROUP_ID_VALIDATOR, 0);
    }

    @Override
    public void upgradeDatabaseVersion810ToVersion811()
    {
        try
        {
            // This uses the same pattern as 612 to 613: the SpreadsheetCell class name plus
            // "Data", at version 811. Any failure aborts the upgrade.
            engine.getImplData().createDataClass(SpreadsheetCell.class.getName() + "Data", 811);
        }
        catch (Exception e)
        {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion811ToVersion812() {
        try {
            // new data tables for checklist
            engine.getImplData().createDataClass(Checklist.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ChecklistItem.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ReviewChecklistEvent.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ReviewChecklistItem.class.getName() + "Data", 812);

            // Modify Existing Tables
            addColumnIfNotAlreadyExists("ReviewTemplate", "checklistId", Integer.class, ReviewTemplate.checklistIdValidator, 0);
            addColumnIfNotAlreadyExists("Review", "checklistName", String.class, Review.checklistNameValidator, "");
        } catch (Exception e) {
            // Logged before wrapping so the cause is recorded even if the caller only reports the
            // wrapper.
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion812ToVersion813() {
        try {
            // Table and column names go through the dialect because their stored form depends on
            // the database.
            IDatabaseDialect dialect = getDatabaseDialect();
            String templateTable = dialect.getNormalizedTableName("ReviewTemplate");
            String templateOriginalColumnName = dialect.getNormalizedFieldName("ReviewTemplate", "isChecklistMandatory");
            String templateNewColumnName = dialect.getNormalizedFieldName("ReviewTemplate", "isCLMandatory");

            // new column for ReviewTemplate
            addColumnIfNotAlreadyExists("ReviewTemplate", "isCLMandatory", Character.class, ReviewTemplate.isChecklistMandatoryValidator, 'N');
            // copy data from "isChecklistMandatory" to new column and delete "isChecklistMandatory"
            if (containsColumn(connection.getConnection(), templateTable, "isChecklistMandatory")) {
                // The values are copied into the new column before the old column is dropped.
                // Because the drop only runs when the old column exists, a repeated run skips both
                // the copy and the drop.
                String sql = "UPDATE " + templateTable + " SET " + templateNewColumnName + "=" + templateOriginalColumnName;
                executeQueryIgnoreResult(connection.getConnection(), sql);
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(templateTable, "isChecklistMandatory"));
            }
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion813ToVersion814() {
        try {
            IDatabaseDialect dialect = getDatabaseDialect();
            String reviewTable = dialect.getNormalizedTableName("Review");
            String reviewIdCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("Review"), "id");

            String checklistItemReviewCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("ReviewChecklistItem"), "reviewId");
            String checklistItemTable = dialect.getNormalizedTableName("ReviewChecklistItem");

            String checklistEventTable = dialect.getNormalizedTableName("ReviewChecklistEvent");
            String checklistEventReviewCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("ReviewChecklistEvent"), "reviewId");

            // get review ids for review that doesn't exist
            String sql = "SELECT DISTINCT " + checklistItemReviewCol
                    + " FROM " + checklistItemTable + " LEFT OUTER JOIN " + reviewTable
                    + " ON (" + checklistItemReviewCol + " = " + reviewIdCol + " )"
                    + " WHERE " + reviewIdCol + " IS NULL ";
            // The left outer join leaves the review id null for checklist items whose review row
            // is gone. DISTINCT keeps each orphaned review id once in the list.
            ResultSetQueryResultIterator results =
                executeQuery(
                        connection.getConnection(),
                        dialect.getMaximumLimit(),
                        sql);
            Object[] result = results.read();
            List<Integer> reviewIds = new ArrayList<Integer>();
            while (result != null) {
                // The driver may return any numeric type, so the value goes through Number before
                // being narrowed to int.
                reviewIds.add( (Integer) ((Number) result[0]).intValue());
                result = results.read();
            }
            results.close();

            // delete from ReviewChecklistItem and ReviewChecklistEvent
            updateOrDeleteRowsByIds("DELETE FROM " + checklistItemTable + " WHERE " + checklistItemReviewCol + " IN ( {0} )", reviewIds);
            // Events are deleted with the same review id list as the items, so both tables lose
            // their rows for the same missing reviews.
            updateOrDeleteRowsByIds("DELETE FROM " + checklistEventTable + " WHERE " + checklistEventReviewCol + " IN ( {0} )", reviewIds);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion814ToVersion815() {
        try {
            // The column accepts values from 0 to 999. Existing roles get 0.
            DataValidator validator = new DataValidator(0, 999);
            addColumnIfNotAlreadyExists("Role", "minNumberToFinishReview", Integer.class, validator, 0);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion815ToVersion816() {
        try {
            DataValidator titleValidator = new DataValidator(2, 255);
            // The dialect builds the column change from the validator bounds 2 and 255.
            String sql = connection.getDialect().getSqlModifyColumn("notification", "title", String.class, titleValidator);
            log.warn("modifying notification table with query: " + sql);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion816ToVersion817() {
        try {
            // The Conversation table is created before the comment and defect tables get their
            // conversationId columns. Existing rows start with 0.
            engine.getImplData().createDataClass(Conversation.class.getName() + "Data", 817);

            // Modify Existing Tables
            addColumnIfNotAlreadyExists("comment", "conversationId", Integer.class, VersionLocatableDataObjectBase.CONVERSATION_ID_DATA_VALIDATOR, 0);
            addColumnIfNotAlreadyExists("defect", "conversationId", Integer.class, VersionLocatableDataObjectBase.CONVERSATION_ID_DATA_VALIDATOR, 0);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion817ToVersion818() {
        try {
            engine.getImplData().createDataClass(UserVersionAction.class.getName() + "Data", 818);
            createComplexIndexes(817);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /**
     * Restores the default title and message of the Author Inspection notification template
     * when the stored title differs from the default one.
     */
    @Override
    public void upgradeDatabaseVersion818ToVersion819()   {
        try {
            IDatabaseDialect dialect = getDatabaseDialect();
            String tableName = dialect.getNormalizedTableName("NotificationTemplate");
            String tableNameForFields = dialect.getNormalizedTableNameForFields("NotificationTemplate");
            String titleFieldName = dialect.getNormalizedFieldName(tableNameForFields, "titleTemplate");
            String messageFieldName = dialect.getNormalizedFieldName(tableNameForFields, "messageTemplate");
            String idFieldName = dialect.getNormalizedFieldName(tableNameForFields, "id");

            // If the titles do not match, the Author Inspection template differs from the default and we need to update
            String sqlSelect =
                "SELECT " + titleFieldName
                    + " FROM " + tableName
                    + " WHERE " + idFieldName + " = 24";
            // Row id 24 is the one treated as the Author Inspection template by this step.
            ResultSetQueryResultIterator results =
                executeQuery(
                        connection.getConnection(),
                dialect.getMaximumLimit(),
                sqlSelect);
            Object[] resultObjs = results.read();
            results.close();
            // Without that row the step returns and changes nothing.
            if (resultObjs == null) {
                // Should not be the case all the time but return gracefully when upgrading old db
                // not containing the rows related to notification templates to avoid an error
                return;
            }

            String templateTitle = (String) resultObjs[0];

            // Load default notification templates
            Properties initialNotificationMessages = new Properties();
            // The resource name is resolved relative to the package of NotificationTemplate.
            InputStream propsFile = NotificationTemplate.class.getResourceAsStream("NotificationMessages.properties");
            try {
                initialNotificationMessages.load(propsFile);
            } finally {
                propsFile.close();
            }

            String initialTitleTemplate =
                    initialNotificationMessages.getProperty(NotificationTemplate.TemplateType.AUTHOR_INSPECTION.getTitleResourceKey());
            String initialMessageTemplate =
                    initialNotificationMessages.getProperty(NotificationTemplate.TemplateType.AUTHOR_INSPECTION.getMessageResourceKey());

            // Check if default template match title
            // if not update template
            if (!initialTitleTemplate.equals(templateTitle)) {
                String sqlUpdate =
                    "UPDATE " + tableName
                        + " SET "
                            + titleFieldName + " = '" + initialTitleTemplate.replace("'", "''") + "',"
                            + " "
                            + messageFieldName +  " = '"
                            + (initialMessageTemplate == null ? null : initialMessageTemplate.replace("'", "''")) + "'"
                        + " WHERE "
                        + idFieldName + " = 24";

                executeQueryIgnoreResult(connection.getConnection(), sqlUpdate);
            }
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion819ToVersion820() {
        try {
            // The validator is marked since 819. Existing changelists get Engine.MIN_DATABASE_DATE
            // as their uploaded date.
            DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(819);
            addColumnIfNotAlreadyExists("changelist", "uploadedDate", Date.class, validator, Engine.MIN_DATABASE_DATE);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion820ToVersion821() {
        try {
            engine.getImplData().createDataClass(RemoteUserMapping.class.getName() + "Data", 821);
            createComplexIndexes(821);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /** Adds the requiredElectronicSignature column to the Role table.
     */
    @Override
    public void upgradeDatabaseVersion821ToVersion822() {
        try {
            final String TABLE = "role";
            final String COLUMN = "requiredElectronicSignature";

            IDatabaseDialect dialect = connection.getDialect();
            String roleTableName = dialect.getNormalizedTableName(TABLE);
            String tableElectronicSignature = dialect.getNormalizedTableNameForFields(COLUMN);
            // The single-character flag uses a validator bounded 1 to 1, marked since 821, with
            // default 'N'.
            addColumnIfNotAlreadyExists(roleTableName, tableElectronicSignature, Character.class, new DataValidator(1, 1).setSince(821), 'N');
            // Sets every existing role to 'N' after the column is added, regardless of what the
            // column held before. The column is referenced as table name, underscore, column name.
            String sqlUpdate = "UPDATE "+roleTableName+" SET "+roleTableName+"_"+tableElectronicSignature+" = 'N'";
            executeQueryIgnoreResult(connection.getConnection(), sqlUpdate);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion822ToVersion823() {
        try {
            engine.getImplData().createDataClass(RemoteSystem.class.getName() + "Data", 823);
            engine.getImplData().createDataClass(JiraAssignment.class.getName() + "Data", 822);
            engine.getImplData().createDataClass(GitHubReviewRelation.class.getName() + "Data", 822);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /**
     * Create a new remoteSystemId column and remove remoteService from the RemoteUserMapping table.
     */
    @Override
    public void upgradeDatabaseVersion823ToVersion824() {
        try {
            final String TABLE = "remoteUserMapping";
            final String REMOTE_SYSTEM_COLUMN = "remoteSystemId";
            final String REMOTE_SERVICE_COLUMN = "remoteService";

            IDatabaseDialect dialect = connection.getDialect();
            final String remoteUserMappingTableName = dialect.getNormalizedTableName(TABLE);
            final String tableRemoteSystemId = dialect.getNormalizedTableNameForFields(REMOTE_SYSTEM_COLUMN);
            final String tableRemoteService = dialect.getNormalizedTableNameForFields(REMOTE_SERVICE_COLUMN);

            // The new column is added before the old one is dropped. Existing mappings start with
            // remoteSystemId 0, and the validator marks it as a foreign key to RemoteSystemData.
            addColumnIfNotAlreadyExists(
                    remoteUserMappingTableName,
                    tableRemoteSystemId,
                    Integer.class,
                    DataValidator.getObjectId()
                            .setForeignKey(RemoteSystemData.class, false),
                    0);
            // Drops remoteService only when it is present, so running the step again does not fail
            // on this statement.
            deleteColumnIfExists(remoteUserMappingTableName, tableRemoteService);

        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

	@Override
	public void upgradeDatabaseVersion824ToVersion825() {
		try {
			String pagecoordinate = "pagecoordinate";
			String pinNumber = "pinNumber";
			IDatabaseDialect dialect = connection.getDialect();
			String pageCooridateTableName = dialect.getNormalizedTableName(pagecoordinate);
			String pinNumberColumn = dialect.getNormalizedTableNameForFields(pinNumber);
			// Adds the pin number column with default 0, validated to 0..Integer.MAX_VALUE.
			addColumnIfNotAlreadyExists(pageCooridateTableName, pinNumberColumn, Integer.class, new DataValidator(0, Integer.MAX_VALUE, true), 0);
		} catch (Exception e) {
			// Failures are logged as fatal and rethrown wrapped, so the upgrade step stops rather
			// than continuing half-done.
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	@Override
	public void upgradeDatabaseVersion825ToVersion826() {
		// Create initialVersionId field
		addColumnIfNotAlreadyExists("pageCoordinate", "initialVersionId", Integer.class, new DataValidator(0, Integer.MAX_VALUE), 0);

		// add pin numbers to page coordinates
		addPinNumberToPageCoordinate(true);
	}

	@Override
	public void upgradeDatabaseVersion826ToVersion827() {
		try {
			engine.getImplData().createDataClass(LicenseCountReached.class.getName() + "Data", 825);
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	@Override
	public void upgradeDatabaseVersion827ToVersion828() {
		try {
			IDatabaseDialect dialect = connection.getDialect();
			StringBuilder sql = new StringBuilder(500);
			String mddTable = dialect.getNormalizedTableName("metadatadescription");
			String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
			String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
			String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
			String mddFieldDescription = dialect.getNormalizedFieldName(mddTableForFields, "description");
			String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
			String mddFieldType = dialect.getNormalizedFieldName(mddTableForFields, "type");
			String mddFieldMin = dialect.getNormalizedFieldName(mddTableForFields, "min");
			String mddFieldMax = dialect.getNormalizedFieldName(mddTableForFields, "max");
			String mddFieldValidator = dialect.getNormalizedFieldName(mddTableForFields, "validator");
			String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targettype");
			String mddFieldPeruser = dialect.getNormalizedFieldName(mddTableForFields, "peruser");
			String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");
			// The returned id is the new description row's key; the value row below uses it as its
			// fieldId, so this insert must come first.
			int id = connection.executeInsertStatement(mddTable, mddFieldId, "INSERT INTO " + mddTable +
					" (" +
					mddFieldTitle + ',' +
					mddFieldDescription + ',' +
					mddFieldSeq + ',' +
					mddFieldType + ',' +
					mddFieldMin + ',' +
					mddFieldMax + ',' +
					mddFieldValidator + ',' +
					mddTargetTypeField + ',' +
					mddFieldPeruser + ',' +
					mddFieldCategory + ')' +
					" VALUES (" +
					dialect.getStringConstant("newsticker-rss-url") + ',' +  // mddTitle
					dialect.getStringConstant("Dashboard news ticker RSS URL") + ',' + // mddDescription
					"0" + ',' +          // mddSeq
					dialect.getStringConstant('S') + ',' +  // mddType
					"0" + ',' +          // mddMin
					"4000" + ',' +       // mddMax
					dialect.getStringConstant("") + ',' +       // mddValidator
					dialect.getStringConstant("") + ',' +       // mddTargetType
					dialect.getStringConstant("N") + ',' +  // mddPerUser
					dialect.getStringConstant("System") + ')', false);     // mddCategory

			String tableMDV = dialect.getNormalizedTableName("metadatavaluestring");
			String tableMDVForFields = dialect.getNormalizedTableNameForFields("metadatavaluestring");
			String fieldMDVFieldId = dialect.getNormalizedFieldName(tableMDVForFields, "fieldId");
			String fieldMDVValue = dialect.getNormalizedFieldName(tableMDVForFields, "value");
			String fieldMDVTargetId = dialect.getNormalizedFieldName(tableMDVForFields, "targetid");
			String fieldMDVUserId = dialect.getNormalizedFieldName(tableMDVForFields, "userid");

			sql.append("INSERT INTO ").append(tableMDV).append(" (").
					append(Joiner.on(',').join(new String[]{fieldMDVFieldId, fieldMDVValue, fieldMDVTargetId, fieldMDVUserId})).append(") ").
					append(" VALUES (").append(
					Joiner.on(',').join(new String[]{dialect.getIntegerConstant(id), dialect.getStringConstant("http://newsfeed.example/news/rss.php"), dialect.getIntegerConstant(0), dialect.getIntegerConstant(0)})).append(")");


			executeQueryIgnoreResult(connection.getConnection(), sql.toString());
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}

	}

	@Override
	public void upgradeDatabaseVersion828ToVersion829() {
		try {
			// check and resolve possible pin number duplicates
			checkAndResolvePinNumberDuplicates();
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	/**
	 * Renumbers pins for every initial version that has two or more page coordinates with the same
	 * non-null pin. Each affected version gets pins 1..n over all of its rows, including rows
	 * whose pin was null, in whatever order the database returns them. For example, pins 1, 1, 2
	 * on version 7 become 1, 2, 3. The outer loop repeats until a full pass finds no duplicated
	 * version, so the method ends only when the duplicate query comes back empty.
	 */
	public void checkAndResolvePinNumberDuplicates() {

		IDatabaseDialect dialect = connection.getDialect();

		String pagecoordinate = "pagecoordinate";
		String pagecoordinateTableName = dialect.getNormalizedTableName(pagecoordinate);
		String pagecoordinateName = dialect.getNormalizedTableNameForFields(pagecoordinate);
		String pagecoordinate_pinnumber = dialect.getNormalizedFieldName(pagecoordinateName, "pinnumber");
		String pagecoordinate_id = dialect.getNormalizedFieldName(pagecoordinateName, "id");
		String pagecoordinate_initialVersionId = dialect.getNormalizedFieldName(pagecoordinateName, "initialVersionId");

		StringBuilder pinNumberDuplicatesSQL  = new StringBuilder(BIG_BUFFER_LENGTH);
		pinNumberDuplicatesSQL.append(" SELECT " + pagecoordinate_initialVersionId);
		pinNumberDuplicatesSQL.append(" FROM ");
		pinNumberDuplicatesSQL.append(pagecoordinateTableName);
		pinNumberDuplicatesSQL.append(" WHERE " + pagecoordinate_pinnumber + " is not null and " + pagecoordinate_initialVersionId + " is not null ");
		pinNumberDuplicatesSQL.append(" GROUP BY " + pagecoordinate_initialVersionId + ", " + pagecoordinate_pinnumber);
		pinNumberDuplicatesSQL.append(" HAVING COUNT(" + pagecoordinate_pinnumber + ") > 1");



		StringBuilder pageCoordinateSQL  = new StringBuilder(BIG_BUFFER_LENGTH);
		pageCoordinateSQL.append(" SELECT " + pagecoordinate_id);
		pageCoordinateSQL.append(" FROM ");
		pageCoordinateSQL.append(pagecoordinateTableName);
		pageCoordinateSQL.append(" WHERE  ");
		pageCoordinateSQL.append(pagecoordinate_initialVersionId + " = ");


		int totalDuplicatedInitialVersions;
		do {
			totalDuplicatedInitialVersions = 0;
			ResultSetQueryResultIterator queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), pinNumberDuplicatesSQL.toString());
			Object[] result = queryResults.read();
			while (result != null) {
				int initialVersionId = ((Number) result[0]).intValue();
				// The version id is appended as an integer literal to the prefix built above,
				// which ends in "= ".
				ResultSetQueryResultIterator queryPageCoordinateResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), pageCoordinateSQL.toString() + initialVersionId);
				Object[] pageCoordinateResult = queryPageCoordinateResults.read();
				int pinNumber = 1;
				while (pageCoordinateResult != null) {
					int pagecoordinateId = ((Number) pageCoordinateResult[0]).intValue();

					StringBuilder pinNumberUpdateSQL  = new StringBuilder(BIG_BUFFER_LENGTH);
					pinNumberUpdateSQL.append(" UPDATE ");
					pinNumberUpdateSQL.append(pagecoordinateTableName);
					pinNumberUpdateSQL.append(" SET ");
					pinNumberUpdateSQL.append(pagecoordinate_pinnumber + " = " + (pinNumber++));
					pinNumberUpdateSQL.append(" WHERE ");
					pinNumberUpdateSQL.append(pagecoordinate_id + " = " +pagecoordinateId);

					executeQueryIgnoreResult(connection.getConnection(), pinNumberUpdateSQL.toString());

					pageCoordinateResult = queryPageCoordinateResults.read();
				}
				queryPageCoordinateResults.close();
				result = queryResults.read();
				// Counts versions handled in this pass; any non-zero count forces another pass to
				// confirm no duplicates remain.
				totalDuplicatedInitialVersions++;
			}
			queryResults.close();
		} while (totalDuplicatedInitialVersions != 0);

	}

	/**
	 * Returns every known user not listed in the group; the set difference relies on User
	 * equality.
	 */
	private Set<User> findUsersNotInAllUsers(IDiagnosticRunner runner, GroupDescription allUsersGroup) {
		List<User> usersInAllUsers = runner.getEngine().usersByGroup(allUsersGroup);
		// The total user count is passed as the result limit so usersFind returns every user, not
		// a first page.
		int numUsersInSystem = runner.getEngine().usersNumTotal();	
		List<User> usersInSystem = runner.getEngine().usersFind(numUsersInSystem);
		
		Set<User> usersNotInAllUsers = new HashSet<>(usersInSystem);
		usersNotInAllUsers.removeAll(usersInAllUsers);
		return usersNotInAllUsers;
	}

    protected String getArchiveAttachmentsQuery(Date thresholdDate) {
        IDatabaseDialect dialect = connection.getDialect();

        DialectTable mdvsTable = new DialectTable(dialect, "MetaDataValueString");
        mdvsTable.setAlias("mdvs");

        DialectTable mddTable = new DialectTable(dialect, "MetaDataDescription");
        mddTable.setAlias("mdd");

        DialectTable reviewTable = new DialectTable(dialect, "Review");
        reviewTable.setAlias("r");

        StringBuilder query = new StringBuilder( BUFFER_LENGTH );

        Strings.build( query, new Object[]{
                "SELECT DISTINCT ", mdvsTable.getFieldWithAlias( "value" ), " archivable",
                " FROM ", mdvsTable.getNameWithAlias(),
                " INNER JOIN ", mddTable.getNameWithAlias(),
                "  ON ", mdvsTable.getFieldWithAlias( "fieldid" ), " = ", mddTable.getFieldWithAlias( "id" ),
                " INNER JOIN ", reviewTable.getNameWithAlias(),
                "  ON ", mdvsTable.getFieldWithAlias( "targetid" ), " = ", reviewTable.getFieldWithAlias( "id" ),
                " LEFT JOIN (", getLastActivityQuery( dialect ) ,") la ",
                "  ON ", reviewTable.getFieldWithAlias( "id" ), " = la.reviewid ",
                " WHERE ",  mddTable.getFieldWithAlias( "category" ), " = 'ReviewAttachments' ",
                "  AND la.starttime < ", dialect.getLongConstant( thresholdDate.getTime() / 1000 )
        } );

        return query.toString();
    }

	/**
	 * Utility for getting Metadatadescription id, when you know the title
	 *
	 * @param title of the MetaData entry
	 * @return the id, or 0 if none is found
	 */
	private int getMetadatadescriptionID( String title ) 
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String mddTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddTableField = dialect.getNormalizedTableNameForFields("metadatadescription");
		String fieldIdFinder = 
			dialect.getStringComparisonExpression(mddTableField + "_title", "=",
			dialect.getStringConstant(title));
		
		String sql = "SELECT " + mddTable + "_id " + "FROM " + mddTable + 
			" WHERE " + fieldIdFinder;
		
		return ((Number)executeQueryScalar( connection.getConnection(), sql, 0 )).intValue();
	}

	private void setMetadataLicenseInfo( String tableName, String key, String value )
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String tableMdvs = dialect.getNormalizedTableName( tableName );
		final String fieldMdvsValue = dialect.getNormalizedTableNameForFields( tableName ) + "_value";
		final String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields( tableName ) + "_fieldid";
	
		String valueSet = dialect.getStringConstant( value );
		// If no description carries this title, the lookup gives 0 and the UPDATE then matches
		// rows whose field id is 0.
		int fieldId = getMetadatadescriptionID( key );
	
		// This only updates an existing value row and never inserts one, so a key without a stored
		// row stays unset.
		String sql = "UPDATE " + tableMdvs + " SET " + fieldMdvsValue +
			"= " + valueSet + " WHERE " + fieldMdvsFieldId + "= " + fieldId ;
	
		executeQueryIgnoreResult( connection.getConnection(), sql );
	}

    /**
     * Gives one row per review holding its latest activity start in seconds. The aliases starttime
     * and reviewid must stay as they are, because the attachment query reads la.starttime and
     * la.reviewid.
     */
    protected String getLastActivityQuery( IDatabaseDialect dialect ) {
        StringBuilder query = new StringBuilder( BUFFER_LENGTH );
        DialectTable activityTable = new DialectTable( dialect, "Activity" );
        activityTable.setAlias( "a" );

        Strings.build( query, new Object[]{ "SELECT MAX( ", activityTable.getFieldWithAlias( "startsecs" ), " )  starttime,",
            "   ", activityTable.getFieldWithAlias( "reviewid" ), " reviewid",
            " FROM ", activityTable.getNameWithAlias(),
            " GROUP BY " , activityTable.getFieldWithAlias("reviewid")
        } );

        return query.toString();
    }

	@Override
	public IQueryResultStream queryActiveUsers(int maxResults, boolean includeSysadmin, Date activeAfter, boolean loggedInOrder, boolean onlyCountLoggedIn) {
		// This query is delegated to the query-interface implementation rather than built here.
		return storedProcsByQueryInterface.queryActiveUsers(maxResults, includeSysadmin, activeAfter, loggedInOrder, onlyCountLoggedIn);
	}

    public IQueryResultStream queryAssignmentDataForActionItems(int maxResults, int userId) {
        return storedProcsByQueryInterface.queryAssignmentDataForActionItems( maxResults, userId );
    }

	@Override
	public IQueryResultStream queryAssignments(int maxResults, 
				Integer phaseId, Integer userId, AssignmentState actionCode, SignatureStatus signatureStatus, 
				Todo.Action todo, Todo.Status status, 
				boolean onlyHoldsUpReview, Date noCommentsSince, Date noNotificationsSince, 
				boolean sortOldestFirst) {
		final IDatabaseDialect dialect = connection.getDialect();
		
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String assignmentTable = dialect.getNormalizedTableName("assignment");
		final String todoTable = dialect.getNormalizedTableName("todo");
		final String roleTable = dialect.getNormalizedTableName("role");
		final String commentTable = dialect.getNormalizedTableName("comment");
		final String notificationTable = dialect.getNormalizedTableName("notification");
		
		StringBuilder query = new StringBuilder(BUFFER_LENGTH);
		
		query.append("SELECT a.assignment_id "); 
		query.append("FROM ").append(assignmentTable).append(" a, ").append(reviewTable).append(" r ");
		if (todo != null) {
			query.append(", ").append(todoTable);
		}
		// Only roles whose role_completingReviews flag is 'C' pass this filter; the role table is
		// joined just for that test.
		if (onlyHoldsUpReview) {
			query.append(", ").append(roleTable).append(" rl");
		}
		query.append(" WHERE");
		query.append(" r.review_id = a.assignment_reviewid");
		if (phaseId != null) {
			query.append(" AND r.review_phaseid = ").append(dialect.getIntegerConstant(phaseId));
		}
		if (actionCode != null) {
			query.append(" AND a.assignment_actioncode = ").append(dialect.getStringConstant(actionCode.charValue()));
		}
		if (signatureStatus != null) {
			query.append(" AND a.assignment_signaturestatus = ").append(dialect.getStringConstant(signatureStatus.getCharCode()));
		}
		if (userId != null) {
			query.append(" AND a.assignment_userid = ").append(dialect.getIntegerConstant(userId));
		}
		if (todo != null) {
			query.append(" AND todo_reviewid = r.review_id");
			query.append(" AND todo_actioncode = ").append(dialect.getIntegerConstant(todo.getCode()));
			if (status != null) {
				query.append(" AND todo_statuscode = ").append(dialect.getStringConstant(status.getCode().charValue()));
			}
		}
		if (onlyHoldsUpReview) {
			query.append(" AND a.assignment_roleid = rl.role_id");
			query.append(" AND rl.role_completingReviews = ").append(dialect.getStringConstant("C"));
		}
		
		if (noCommentsSince != null) {
			StringBuilder subquery = new StringBuilder(BUFFER_LENGTH);
			subquery.append(" ( SELECT MAX(comment_createdon) FROM ").append(commentTable).append(" WHERE ");
			subquery.append("     comment_reviewid = a.assignment_reviewid ");
			subquery.append(" AND comment_userid = a.assignment_userid )"); 
			// A user with no comments on the review gets a NULL MAX, which falls back to the
			// review creation date, so "silent since" is counted from when the review was created.
			query.append(" AND ").append(dialect.getDateConstant(noCommentsSince)).append(" > ").append(dialect.getSqlNullValueFunction(subquery.toString(), "r.review_creationdate"));
		}
		if (noNotificationsSince != null) {
			StringBuilder subquery = new StringBuilder(BUFFER_LENGTH);
			subquery.append(" ( SELECT MAX(notification_createdon) FROM ").append(notificationTable).append(" WHERE ");
			subquery.append("     notification_reviewid = a.assignment_reviewid ");
			subquery.append(" AND notification_userid = a.assignment_userid )");
			// Same fallback as comments: with no notifications for this user, the review creation
			// date is compared instead.
			query.append(" AND ").append(dialect.getDateConstant(noNotificationsSince)).append(" > ").append(dialect.getSqlNullValueFunction(subquery.toString(), "r.review_creationdate"));
		}

		// sortOldestFirst selects ascending review id, otherwise descending.
		query.append(" ORDER BY r.review_id ");
		if (sortOldestFirst)
			query.append("ASC");
		else
			query.append("DESC");
		
		return executeQuery(connection.getConnection(), maxResults, query.toString());
	}

	@Override
	public IQueryResultStream queryGroupsAndAncestorsByUser( Integer userId, boolean isAdmin )
	{
		// This delegates to the query-interface implementation, so storedProcsByQueryInterface
		// must be set before it is called.
		return storedProcsByQueryInterface.queryGroupsAndAncestorsByUser( userId, isAdmin );
	}

	@Override
    public IQueryResultStream queryReportChangesList(Date startDate, Date endDate, boolean joinReviewIDs)
    {
		IDatabaseDialect dialect = connection.getDialect();
		
		String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");

		StringBuilder sql = new StringBuilder(BUFFER_LENGTH);
		sql.append("SELECT ");
		sql.append(" c.changelist_scmidentifier AS scmid, "); 
		// "date" and "comment" are escaped because they can be reserved words as column aliases.
		sql.append(" c.changelist_date AS ").append(dialect.getEscapedDatabaseObjectName("date")).append(", "); 
		sql.append(" c.changelist_comment AS ").append(dialect.getEscapedDatabaseObjectName("comment")).append(", "); 
		sql.append(" c.changelist_id "); 
		// The column added here and the join added below must stay under the same flag, or the
		// alias "j" is unresolved. Since the join is inner, changelists in no review drop out, and
		// a changelist in several reviews appears once per review.
		if( joinReviewIDs )
		{
			sql.append(", j." + jrcTable + "_reviewid AS review_id ");
		}
		
		sql.append("FROM "); 
		sql.append(" changelist c "); 
		if( joinReviewIDs )
		{
			sql.append("JOIN  " + jrcTable + " j ON (j." + jrcTable + "_changelistid = c.changelist_id) "); 
		}
		
		sql.append("WHERE "); 
		// The start is exclusive and the end inclusive, so adjacent ranges never count a row
		// twice; the other reports use the same rule.
		sql.append(" c.changelist_date > ").append(dialect.getDateConstant(startDate)).append(' ');
		sql.append(" AND "); 
		sql.append(" c.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY c.changelist_id");
	
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream querySubscriptionsByAuthor( int authorId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String subscriptionTable = dialect.getNormalizedTableName( "subscription" );
		String userTable = dialect.getNormalizedTableName( "user" );
		String userTableFields = dialect.getNormalizedTableNameForFields( "user" );

		StringBuilder sql = new StringBuilder( 300 );

		sql.append( "SELECT s.subscription_id" );
		sql.append( " FROM " + subscriptionTable + " s " );
		sql.append( " INNER JOIN " + userTable + " u ON u." + userTableFields + "_id = s.subscription_subscriberid " );
		sql.append( "WHERE (" );
		sql.append( "s.subscription_authorid = " );
		sql.append( dialect.getIntegerConstant( authorId ) );
		sql.append( ") AND " );
		// Only subscribers whose active flag is 'Y' are returned.
		sql.append( dialect.getStringComparisonExpression( "u." + userTableFields + "_active", "=",
		                                                   dialect.getStringConstant( 'Y' ) ) );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	@Override
	public boolean queryUserGroupsDeepContainGroup( int userId, int groupId, boolean searchAncestors,
			boolean searchDescendants )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String userConstant = dialect.getIntegerConstant( userId );
		String groupConstant = dialect.getIntegerConstant( groupId );
		final String groupUsersTable = dialect.getNormalizedTableName( "GroupUsers" );
		final String groupUsersTableForFields = dialect.getNormalizedTableNameForFields( "GroupUsers" );
		final String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String userIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "userId" );
		String groupIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "groupId" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		// Only the FROM and WHERE part is built here; getSqlCheckIfExist wraps it into the
		// existence query.
		StringBuilder sql = new StringBuilder( " FROM " ).append( groupUsersTable ).append( " groupUsers" );
		// Listing the two tables with a comma joins every membership row with every ancestry row,
		// and the WHERE clause restricts the pairs. When neither search flag is set, the ancestry
		// table is left out and only the user's direct membership in the group is checked.
		if( searchAncestors || searchDescendants )
		{
			sql.append( ", " ).append( groupAncestryTable ).append( " ancestry" );
		}
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant );
		List<Object> params = new ArrayList<Object>();
		if( searchAncestors || searchDescendants )
		{
			sql.append( " AND (" );
			if( searchAncestors )
			{
				sql.append( '(' ).append( "groupUsers." ).append( groupIdField ).append( "=ancestry." ).append(
						descendantIdField ).append( " AND " );
				sql.append( "ancestry." ).append( ancestorIdField ).append( '=' ).append( groupConstant ).append( ')' );
				if( searchDescendants )
					sql.append( " OR " );
			}
			if( searchDescendants )
			{
				sql.append( '(' ).append( "groupUsers." ).append( groupIdField ).append( "=ancestry." ).append(
						ancestorIdField ).append( " AND " );
				sql.append( "ancestry." ).append( descendantIdField ).append( '=' ).append( groupConstant ).append(
						')' );
			}
			sql.append( ')' );
		}
		else
		{
			sql.append( " AND " ).append( "groupUsers." ).append( groupIdField ).append( "=?" );
			params.add( groupId );
		}

		String sqlString = dialect.getSqlCheckIfExist( sql.toString() );
		IQueryResultStream results = queryDynamicReport( 1, sqlString, params );
		Object matches;
		try { matches = results.read()[0]; } finally { results.close(); }
		// The scalar is expected to be numeric. Any count above zero means a match.
		return ( ( Number )matches ).intValue() > 0;
	}
}
