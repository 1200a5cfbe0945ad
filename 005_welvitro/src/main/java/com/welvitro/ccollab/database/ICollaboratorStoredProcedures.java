package com.welvitro.ccollab.database;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;

import java.util.Date;

/**
 * All access to the database occurs through the methods of this class.
 * Implementations may be specific to a vendor database engine, or
 * generic across different engines.
 */
public interface ICollaboratorStoredProcedures
{
    
    /**
     * Read-only view over one result row with a fixed column order: 0 is the snapshot Date, 1 the
     * users logged in, 2 the users active in the past month. The constructor keeps the given array
     * itself, not a copy.
     */
    public static @Immutable @ThreadSafe final class ApplicationStateLogEntry
    {
        private final Object[] row;
        
        /**
         * row needs at least three elements. A shorter array makes the getters throw
         * ArrayIndexOutOfBoundsException.
         */
        protected ApplicationStateLogEntry( Object[] row  )
        {
            this.row = row;
        }
        
        public Date getSnapshotDate()
        {
            // Throws ClassCastException if column 0 is not a java.util.Date.
            return (Date)row[0];
        }
        
        public int getNumUsersLoggedIn()
        {
            // Any Number subtype is accepted, so the driver may return Integer, Long or
            // BigDecimal. The value is narrowed to int. A null column throws NullPointerException.
            return ((Number)row[1]).intValue();
        }
        
        public int getNumUsersActivePastMonth()
        {
            // Same narrowing and null rule as getNumUsersLoggedIn.
            return ((Number)row[2]).intValue();
        }
        
    }
    
	/**
	 * Invoked prior to use.
	 */
	public void setEngine( Engine engine, IEngineImplementationDataStore dataStore );

    /**
     * Returns the database version number recorded in the 
     * current database.  This method simply queries the version
     * number without checking if it needs to be upgraded.
     */
    public int queryDatabaseVersion();
    
    /**
     * Allows setting of the database version.
     */
    public void setDatabaseVersion( int version );
    
    /**
     * Returns the dialect of the underlying database.
     */
    public IDatabaseDialect getDatabaseDialect();
    
    /**
     * Returns the String value of a global setting or null if none is found.
     * @throws IllegalArgumentException in the case of a duplicate definition
     * of the same global setting.
     */
    public String querySystemGlobalString( String globalKey );

    /**
     * Returns the String value of a global setting or null if none is found;
     * if this is a MySQL implementation, queries a "big string" field, otherwise 
     * queries a normal field.
     * @throws IllegalArgumentException in the case of a duplicate definition
     * of the same global setting.
     */
    public String querySystemGlobalStringBig( String globalKey );
    
    /**
     * Checks if the database schema is consistent with the Data classes.
     * @param diagnosticRunner Listener object where diagnostic messages can be reported.
     */
    public abstract void checkDatabaseSchema( IDiagnosticRunner diagnosticRunner );
    
    /**
     * Checks if the database data is consistent with the Data classes.
     * @param diagnosticRunner Listener object where diagnostic messages can be reported.
     */
    public abstract void fixDatabaseData( IDiagnosticRunner diagnosticRunner );

    /**
     * Checks for user logins that differ by case.
     */
    public abstract void fixUserLoginsDifferingByCase( IDiagnosticRunner diagnosticRunner );

    /**
     * Queries the overall hours spent on reviews and code comparisons, if any. Results
     * are limited to activity within the range [startDate,endDate].
     * @param startDate The start date for activity (if null, no lower cutoff).
     * @param endDate The end date for activity (if null, no upper cutoff).
     * @param term A reviews-activity.  null means all activity.
     * @return The total duration in minutes or null if no hours are available.
     */
    public Long queryActivityTotalDuration( Date startDate, Date endDate, Character term );
    
    
    /**
     * @param reportId the id of the report
     * @param query    the query
     */
    public IQueryResultStream queryDynamicReport( int reportId, String query );

    /**
     * Returns the assignments for a given user.
     */
    public IQueryResultStream queryAssignments( int userId, Integer projectId, Integer groupId, AssignmentState stateFilter,
                                                boolean showOnlyDueFilter, Date beginDueFilter, Date endDueFilter,
                                                boolean includeDraftsAndArchivedFilter );
    
    /**
     * Returns a recent stream of assignments for the user specified by the userId.
     */
    public IQueryResultStream queryAssignmentsRecent( int userId, int count, ReviewTemplate template, GroupDescription group );

	/**
	 * Returns a list of assignment data used to populate action items.
	 * @param userId User requesting the action items
	 * @param projectId Project for which to query action items (can be null)
	 */
	public IQueryResultStream queryAssignmentDataForActionItems(int userId, Integer projectId);

    /**
     * Returns a stream of reviews satisfying the search criteria. 
     * A stream will be opened that must be closed eventually.
     * null fields indicate that no filtering should occur on the corresponding field.
     */
    public IQueryResultStream queryReviews( int userId, String reviewNameFilter,
                                            String authorFilter, Integer reviewerIdFilter, Integer reviewStateFilter,
                                            Integer groupIdFilter, Integer projectIdFilter );                                          

    /**
     * Returns the # of results that queryReviews should return.
     */
    public int countReviews( String reviewNameFilter,
            String authorFilter, Integer reviewerIdFilter, Integer reviewStateFilter,
            Integer groupIdFilter, Integer projectIdFilter );
    
    /**
     * @param startDate - if null, no restriction
     * @param endDate - if null, no restriction
     * @return a stream of IDs of Review objects
     */
    public IQueryResultStream queryReviews( int userId, Date startDate, Date endDate, String search );

    /**
     * @return the largest review ID in the database
     */
    public Integer queryLargestReviewId();
    
    /**
     * Returns an unclosed stream -- the caller must worry about closing it.
     */
    public IQueryResultStream queryActiveUsers( int groupId, boolean directGroupOnly, Date oldestLoginDate, boolean includeGuest );
    
    /**
     * Returns all users starting with 'name'.  Returns an unclosed stream -- caller is responsible for closing it.
     */
    public IQueryResultStream queryAssignableUsersLike( int reviewId, String name, String email, Integer max_count );
    
    /**
     * Returns the number of versions that are ready to be archived.
     * Ignores versions that are before startArchiveDate.
     */
    public Integer queryCountArchivableVersions( Date startArchiveDate );
    
    /**
     * Returns the IDs of up to topatch Version objects that are ready to be
     * archived.
     */
    public IQueryResultStream queryArchivableVersions( int topatch, Date startArchiveDate );
    
    /**
     * Returns the ID of the last comment in a conversation on a version, or null
     * if none.
     */
    public Integer queryLastCommentInConversation( Integer reviewId, Integer versionId, Integer conversationId );
    /**
     * Returns the total number of rows in the given table.
     */
    public Number queryNumRows( String tableName );
    
    /**
     * Returns the smallest ID in the given table name.
     */
    public Number queryMinId( String tableName );

    /**
     * Returns the max. ID from the given table name.
     */
    public Number queryMaxId( String tableName );
    
    /** Searches Review summary and name text. */
    public IQueryResultStream querySearchReviewText( int userId, String userInput );
    
    /** Searches Version label and summary text. */
    public IQueryResultStream querySearchVersionText( int userId, String userInput, boolean showVersionContent );
    
    /** Searches Changelist VCS Id text. */
    public IQueryResultStream querySearchChangelistText( int userId, String userInput, boolean showChangelistLogs );
    
    /** Searches Comment Contents */
    public IQueryResultStream querySearchCommentText( int userId, String userInput );
    
    /** Searches all defects */
    public IQueryResultStream querySearchDefectText( int userId, String userInput );
    
    /** Searches custom string metadata. */
    public IQueryResultStream querySearchMetaDataString( int userId, Class<? extends DataObjectBase<?,?>> dataClazz, String identifier, String userInput, String secondaryUserInput );

    /** Searches custom BigString metadata. */
    public IQueryResultStream querySearchMetaDataBigString( int userId, Class<? extends DataObjectBase<?,?>> dataClazz, String identifier, String userInput, String secondaryUserInput );
    
    /** Searches custom selection metadata. */
    public IQueryResultStream querySearchMetaDataSelect( int userId, Class<? extends DataObjectBase<?,?>> dataClazz, String identifier, String userInput, String secondaryUserInput );

    /** Searches local file paths. */
    public IQueryResultStream queryLocalFilePaths( int reviewId, Integer versionId, String userInput );

    /** Does the user specified by the userId belong to the group specified by groupId or to any ancestor of group groupId? */
    public boolean queryUserGroupsDeepContainGroup( Integer userId, Integer groupId );
    
    /**
     * Returns a stream of groups together with their ancestors.
     */
    public IQueryResultStream queryGroupsAndAncestorsByUser( Integer groupId );
    
    /**
     * Returns a stream of all users belonging to the group specified by the groupId or to its descendants.
     */
    public IQueryResultStream queryUsersByGroupOrDescendants( Integer groupId );

    /**
     * Adds a group belonging to an ancestor group.
     */
    public void addGroupAncestry( Integer groupId, Integer ancestorGroupId );

    /**
     * Removes a group belonging to an ancestor group.
     */
    public void removeGroupAncestry( Integer groupId, Integer ancestorGroupId );
    
    /** Queries review activity over a time window, optionally filtered by group. */
    public IQueryResultStream queryReportReviewActivityOverTime( Date startingDate, Date endingDate, Integer groupFilter );

    /**
     * Queries information about how many people are online at saved periods in the past.
     * 
     * @param startingDate -- only retrieve samples after this date
     * @param endingDate -- only retrieve samples before this date
     */
    public ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog( Date startingDate, Date endingDate );
    
    /**
     * Queries the changes within a certain date range.
     */
    public IQueryResultStream queryReportChangesList( Date startingDate, Date endingDate );

    /** Gets detailed info on the participants of a review. */
    public IQueryResultStream queryReportReviewDetailParticipants( int reviewId );

    /** Gets detailed info on the defects of a review. */
    public IQueryResultStream queryReportReviewDetailDefects( int reviewId );

    /** Metrics by Review */
    public IQueryResultStream queryReportMetricsByReview( Date startingDate, Date endingDate );

    /** Selects the number of defects by defect type. */
    public IQueryResultStream queryReportMetricByDefectType( Date startingDate, Date endingDate );

    /** Selects the number of defects by defect severity. */
    public IQueryResultStream queryReportMetricByDefectSeverity( Date startingDate, Date endingDate );
    
    /** Gets the defects by user between two dates */
    public IQueryResultStream queryReportDefectsByUser( Date startingDate, Date endingDate );

    /** Gets a list of defects and related information within a given date range */
    public IQueryResultStream queryReportDefectList( Date startingDate, Date endingDate );

    /** Gets the user list */
    public IQueryResultStream queryReportUserlist( String projectfilter, String userFilter );

    
    /**
     * Report of reviews within the date range. Rows are read through the returned
     * IQueryResultStream and it is ended with close().
     */
    public IQueryResultStream queryReportReviewList( Date startingDate, Date endingDate, boolean hideClosed, String projectfilter );
    
    /** Returns a list of changelists from the given date range with a given who string and path */
    public IQueryResultStream queryReportReviewsByChangelist( Date startingDate, Date endingDate, String path, String who );

    /**
     * Takes the same date, path and who arguments as queryReportReviewsByChangelist.
     */
    public IQueryResultStream queryReportUnreviewedChangelists( Date startingDate, Date endingDate, String path, String who );
    
    /** Returns Subscription IDs for the given authors. */
    public IQueryResultStream querySubscriptionsByAuthor( Integer[] authorIds );

    /** Returns Subscription IDs that have a filesAddedFilter listed in filesAddedFilters */
    public IQueryResultStream querySubscriptionsByFilesAdded( String[] filesAddedFilters );

    
    // ************
    // UPGRADE CODES
    // ************
    
    public void upgradeDatabaseVersion2ToVersion3();
    
    /**
     * Unlike the other upgrade steps, this one takes the Engine as an argument and declares the
     * checked CollaboratorDatabaseException.
     */
    public void upgradeDatabaseVersion3ToVersion4( Engine engine ) throws CollaboratorDatabaseException;
    
    /**
     * Declares the checked CollaboratorDatabaseException, unlike the later steps.
     */
    public void upgradeDatabaseVersion4ToVersion5() throws CollaboratorDatabaseException;

    /**
     * Refreshes the database views.
     */
    public void refreshViews() throws CollaboratorDatabaseException;
    
    /**
     * Each step moves exactly one version forward, but the sequence has gaps: no methods exist for
     * 5 to 6, 9 to 11, 12 to 13, 14 to 15 or 21 to 23. Code that walks versions cannot assume a
     * method for every n.
     */
    public void upgradeDatabaseVersion6ToVersion7();
    
    public void upgradeDatabaseVersion7ToVersion8();

    public void upgradeDatabaseVersion8ToVersion9();
    
    public void upgradeDatabaseVersion11ToVersion12();
    
    public void upgradeDatabaseVersion13ToVersion14();
   
    public void upgradeDatabaseVersion15ToVersion16();
    
    public void upgradeDatabaseVersion16ToVersion17();
    
    public void upgradeDatabaseVersion17ToVersion18();
    
    public void upgradeDatabaseVersion18ToVersion19();
    
    public void upgradeDatabaseVersion19ToVersion20();
    
    public void upgradeDatabaseVersion20ToVersion21();
    
    
    public void upgradeDatabaseVersion23ToVersion24();
    
    public void upgradeDatabaseVersion24ToVersion25();
    
    public void upgradeDatabaseVersion25ToVersion26();
    
    public void upgradeDatabaseVersion26ToVersion27();
    
    /**
     * Changes all MySQL tables to use the utf8 charset.
     */
    public void upgradeDatabaseVersion27ToVersion28();
    
    /**
     * Finds (and drops) all field indexes.
     */
    public void upgradeDatabaseVersion28ToVersion29();
    
    /**
     * When steps run in version order, this runs after 28 to 29 has dropped the field indexes and
     * before 30 to 31 restores them.
     */
    public void upgradeDatabaseVersion29ToVersion30();
    
    /**
     * Restore field indexes.
     */
    public void upgradeDatabaseVersion30ToVersion31();

    public void upgradeDatabaseVersion31ToVersion32();


    public void upgradeDatabaseVersion32ToVersion33();

    public void upgradeDatabaseVersion33ToVersion34();
    
    public void upgradeDatabaseVersion34ToVersion35();
    
    public void upgradeDatabaseVersion35ToVersion36();
    
    public void upgradeDatabaseVersion36ToVersion37();
    
    public void upgradeDatabaseVersion37ToVersion38();
    
    public void upgradeDatabaseVersion38ToVersion39();
    
	public void upgradeDatabaseVersion39ToVersion40();
	
    public void upgradeDatabaseVersion40ToVersion41();
    
    public void upgradeDatabaseVersion41ToVersion42();
    
    /**
     * Numbering jumps from 42 to 500. No method here leads from 42 to 500.
     */
    public void upgradeDatabaseVersion500ToVersion501();
    
    public void upgradeDatabaseVersion501ToVersion502();
    
    public void upgradeDatabaseVersion502ToVersion503();
    
    public void upgradeDatabaseVersion503ToVersion504();
    
    public void upgradeDatabaseVersion504ToVersion505();
    
    public void upgradeDatabaseVersion505ToVersion506();
    
    public void upgradeDatabaseVersion506ToVersion507();
    
    public void upgradeDatabaseVersion507ToVersion508();
    
    public void upgradeDatabaseVersion508ToVersion509();
    
    public void upgradeDatabaseVersion509ToVersion510();
    
    public void upgradeDatabaseVersion510ToVersion511();
    
    public void upgradeDatabaseVersion511ToVersion512();
    
    public void upgradeDatabaseVersion512ToVersion513();
    
    public void upgradeDatabaseVersion513ToVersion514();
    
    public void upgradeDatabaseVersion514ToVersion515();
    
    public void upgradeDatabaseVersion515ToVersion516();
    
    public void upgradeDatabaseVersion516ToVersion517();

    public void upgradeDatabaseVersion517ToVersion518();

    public void upgradeDatabaseVersion518ToVersion519();
    
    public void upgradeDatabaseVersion519ToVersion520();
    
    public void upgradeDatabaseVersion520ToVersion521();
    
    public void upgradeDatabaseVersion521ToVersion522();
    
    public void upgradeDatabaseVersion522ToVersion523();
    
    public void upgradeDatabaseVersion523ToVersion524();

    public void upgradeDatabaseVersion524ToVersion525();
    
    public void upgradeDatabaseVersion525ToVersion526();
    
    public void upgradeDatabaseVersion526ToVersion527();
    
    public void upgradeDatabaseVersion527ToVersion528();
    
    public void upgradeDatabaseVersion528ToVersion529();
    
    public void upgradeDatabaseVersion529ToVersion530();
    public void upgradeDatabaseVersion530ToVersion531();
    
    public void upgradeDatabaseVersion531ToVersion532();
    
    public void upgradeDatabaseVersion532ToVersion533();
    
    public void upgradeDatabaseVersion533ToVersion534();
    
    public void upgradeDatabaseVersion534ToVersion535();
    
    public void upgradeDatabaseVersion535ToVersion536();

    public void upgradeDatabaseVersion536ToVersion537();

    public void upgradeDatabaseVersion537ToVersion538();

    public void upgradeDatabaseVersion538ToVersion539();
    
    public void upgradeDatabaseVersion539ToVersion540();

    /**
     * Numbering jumps again, from 540 to 600.
     */
    public void upgradeDatabaseVersion600ToVersion601();
    
    public void upgradeDatabaseVersion601ToVersion602();
    
    public void upgradeDatabaseVersion602ToVersion603();

    public void upgradeDatabaseVersion603ToVersion604();
    
    public void upgradeDatabaseVersion604ToVersion605();
    
    public void upgradeDatabaseVersion605ToVersion606();
    
    public void upgradeDatabaseVersion606ToVersion607();
    
    public void upgradeDatabaseVersion607ToVersion608();
    
    public void upgradeDatabaseVersion608ToVersion609();
    
    public void upgradeDatabaseVersion609ToVersion610();
    public void upgradeDatabaseVersion610ToVersion611();
    public void upgradeDatabaseVersion611ToVersion612();
    public void upgradeDatabaseVersion612ToVersion613();
    /**
     * This is the last step declared. A new schema version needs a new method here and in every
     * non-abstract implementation.
     */
    public void upgradeDatabaseVersion613ToVersion614();
    
    /**
     * Purges diffs.
     */
    public void purgeDiffs( int versionInput );
    
}
