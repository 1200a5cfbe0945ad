/*
 * Declares the database operations the application uses: queries that return IQueryResultStream
 * rows or single boxed numbers, diagnostic and repair passes driven through an IDiagnosticRunner,
 * group ancestry edits, report queries, and a long series of schema upgrade steps. Each upgrade
 * step is named by the version number it starts from and the one it reaches. The nested
 * ApplicationStateLogEntry gives typed access to one row of the application state log, which is
 * the element type of the only typed stream returned here.
 */
package com.welvitro.ccollab.database;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;

import java.util.Date;

public interface ICollaboratorStoredProcedures {
	
	/**
	 * Positional view over one result row. Element 0 is read as a Date, and elements 1 and 2 are
	 * read as any Number narrowed to int. The row must therefore hold at least three values in
	 * that order, or the getters throw ClassCastException or ArrayIndexOutOfBoundsException.
	 */
	@ThreadSafe
	@Immutable
	public final class ApplicationStateLogEntry {
		/**
		 * Kept as the array handed to the constructor; the getters index into it on every call and
		 * cache nothing.
		 */
		private final Object[] row;

		/**
		 * This nested class is final, so a protected constructor can be reached only from code in
		 * the same package.
		 */
		protected ApplicationStateLogEntry(Object [] row) {
			this.row = row;
		}

		public Date getSnapshotDate() { return (Date)row[0]; }
		/**
		 * intValue() accepts whichever Number subclass the driver produced: a Long 42 and a
		 * BigDecimal 42 both give 42. A null element throws NullPointerException at this unboxing.
		 */
		public int getNumUsersLoggedIn() { return ((Number)row[1]).intValue(); }
		public int getNumUsersActivePastMonth() { return ((Number)row[2]).intValue(); }
	}

	/**
	 * The engine and its implementation data store are supplied together in one call.
	 */
	public void setEngine(Engine engine, IEngineImplementationDataStore dbStorage);

	/**
	 * Versions are plain ints, on the same scale as the numbers embedded in the
	 * upgradeDatabaseVersionXToVersionY method names below.
	 */
	public int queryDatabaseVersion();
	public void setDatabaseVersion(int newVersionId);
	public IDatabaseDialect getDatabaseDialect();

	/**
	 * Both lookups take the same kind of string id and differ only in which method is called.
	 */
	public String querySystemGlobalString(String id);
	public String querySystemGlobalStringBig(String id);

	/**
	 * The diagnostic entry points take the caller's IDiagnosticRunner. Three of them return void,
	 * while deleteOldNotificationsData and removeInvalidSubscriptions return an int.
	 */
	public void checkDatabaseSchema(IDiagnosticRunner runner);
	public void fixDatabaseData(IDiagnosticRunner runner);

	public int deleteOldNotificationsData(IDiagnosticRunner runner);
    public void fixUserLoginsDifferingByCase(IDiagnosticRunner runner);
    public void fixAllUsersMissingMembers(IDiagnosticRunner runner);

	/**
	 * The result is a boxed Long, so an implementation may return null. exclude_data_class is a
	 * boxed Character, so callers may pass null.
	 */
	public Long queryActivityTotalDuration(Date start_time, Date end_time, Character exclude_data_class);

	/**
	 * Overloaded by the raw-SQL form below; this form picks a report by integer id and passes
	 * filterText alongside it.
	 */
	public IQueryResultStream queryDynamicReport(int reportId, String filterText);

	/**
	 * Runs the SQL as a prepared statement, with params bound to its "?" in order.
	 */
	public IQueryResultStream queryDynamicReport(int maxResults, String sql, java.util.List<Object> params);

	/**
	 * The template and group filters are passed as model objects rather than ids, and maxItems is
	 * a primitive that must always be supplied.
	 */
	public IQueryResultStream queryAssignmentsRecent(
			int userId,
			int maxItems,
			ReviewTemplate filterByTemplate,
			GroupDescription filterByGroup);

	/**
	 * Every filter here is an object type and so accepts null. inRepliesMode and
	 * filterByDateArchivedGreaterNull are primitives and always carry a value.
	 */
	public IQueryResultStream queryAssignments(
			int userId,
			Integer filterByProjectId,
			Integer filterByReviewId,
			AssignmentState filterByState,
			SignatureStatus filterBySignatureStatus,
			Todo.Action filterByTodoAction,
			Todo.Status filterByTodoStatus,
			boolean inRepliesMode,
			Date datePlannedStart,
			Date datePlannedEnd,
			boolean filterByDateArchivedGreaterNull);

	public IQueryResultStream queryAssignmentDataForActionItems(int viewerUserId, int reviewId);

    /**
     * This form adds viewerUserId to the six filters that countReviews also takes.
     */
    public IQueryResultStream queryReviews(int viewerUserId, String nameFilter,
                                           String authorFilter, Integer stateFilter,
                                           Integer phaseFilter, Integer projectFilter, Integer templateId);

	/**
	 * Takes the same name, author, state, phase, project and template filters as the queryReviews
	 * overload above, but without a viewer id, and returns a plain int.
	 */
	public int countReviews(String nameFilter,
		String authorFilter, Integer stateFilter,
		Integer phaseFilter, Integer projectFilter, Integer templateId);

	/**
	 * Distinguished from the other queryReviews only by its parameter list: one review id, two
	 * dates and a document filter string.
	 */
	public IQueryResultStream queryReviews(
			int reviewID,
			Date plannedStartDate,
			Date plannedEndDate,
			String documentFilter);

	/**
	 * Both return boxed Integers, so null is a possible result that callers must handle before
	 * unboxing.
	 */
	public Integer queryLargestReviewId();
	public Integer queryLargestPinNumber(int reviewId);
	/**
	 * Four filters plus a user id to skip, all but lastActiveSince given as primitives.
	 */
	public IQueryResultStream queryActiveUsers(int skipUserID, boolean matchLoginName,
		Date lastActiveSince, boolean includeLDAP, boolean includeLoggedOut);
	public IQueryResultStream queryReviewContributors(int reviewID);

    public IQueryResultStream queryAssignableUsersLike(int projectID, String parameter, String companyOrEmail, Integer templateID);

	/**
	 * The count and the listing take the same cutoff date; the listing adds a row limit.
	 */
	public Integer queryCountArchivableVersions(Date before);
	public IQueryResultStream queryArchivableVersions(int limit, Date before);

	/**
	 * The table is named by a string, and each result comes back as a Number instead of a fixed
	 * integer type.
	 */
	public Number queryNumRows(String table);
	public Number queryMinId(String table);
	public Number queryMaxId(String table);

	/**
	 * The text searches are scoped by project id and a words string; the version and changelist
	 * searches also take an includeRtf switch.
	 */
	public IQueryResultStream querySearchReviewText(int projectId, String words);

	public IQueryResultStream querySearchVersionText(int projectId, String words, boolean includeRtf);
	public IQueryResultStream querySearchChangelistText(int projectId, String words, boolean includeRtf);
	public IQueryResultStream querySearchCommentText(int projectId, String words);
	public IQueryResultStream querySearchDefectText(int projectId, String words);

	/**
	 * The three metadata searches share one signature. dataClass is bounded to DataObjectBase
	 * subclasses, and the operator and filter are passed as strings.
	 */
	public IQueryResultStream querySearchMetaDataString(int projectId,
		Class<? extends DataObjectBase<?,?>> dataClass, String fieldName, String operator, String filter);

	public IQueryResultStream querySearchMetaDataBigString(int projectId,
		Class<? extends DataObjectBase<?,?>> dataClass, String fieldName, String operator, String filter);

	public IQueryResultStream querySearchMetaDataSelect(int projectId,	
		Class<? extends DataObjectBase<?,?>> dataClass, String fieldName, String operator, String filter);
	
	public IQueryResultStream queryLocalFilePaths(int projectId, Integer optRevisionId, String optFileNamePrefix);

	/**
	 * includeDescendants and inverse are independent switches; the result is a single boolean
	 * rather than a row stream.
	 */
	public boolean queryUserGroupsDeepContainGroup(int userId, int groupId, boolean includeDescendants, boolean inverse);
	public boolean queryGroupDeepContainsGroup(int parentGroupId, int childGroupId);
	public IQueryResultStream queryGroupsDeepByUser(int userId);
	/**
	 * The user id is boxed here, unlike queryGroupsDeepByUser, so null can be passed.
	 */
	public IQueryResultStream queryGroupsAndAncestorsByUser(Integer userId, boolean includeUserIds);
	public IQueryResultStream queryUsersByGroupOrDescendants(Integer groupId);
	/**
	 * Add and remove form a pair keyed by the same boxed ancestor and descendant ids.
	 */
	public void addGroupAncestry(Integer ancestorId, Integer descendantId);
	public void removeGroupAncestry(Integer ancestorId, Integer descendantId);
	
	public IQueryResultStream queryReportReviewActivityOverTime(Date from, Date to, Integer filterByProjectId);
	/**
	 * Unlike the other report queries, this one yields typed ApplicationStateLogEntry objects
	 * instead of an IQueryResultStream.
	 */
	public ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog(Date from, Date to);
	public IQueryResultStream queryReportChangesList(Date from, Date to, boolean active);
	public IQueryResultStream queryReportReviewDetailParticipants(int reviewId);
	public IQueryResultStream queryReportReviewDetailDefects(int reviewId);
	public IQueryResultStream queryReportMetricsByReview(Date from, Date to);
	public IQueryResultStream queryReportMetricByDefectType(Date from, Date to);
	public IQueryResultStream queryReportMetricByDefectSeverity(Date from, Date to);
	public IQueryResultStream queryReportDefectsByUser(Date from, Date to);
	public IQueryResultStream queryReportDefectList(Date from, Date to);
	public IQueryResultStream queryReportReviewList(Date from, Date to, boolean activeReviews, String filter);
	public IQueryResultStream queryReportReviewsByChangelist(Date from, Date to, String filter, String strFilter);
	public IQueryResultStream queryReportUserlist(String leaderFilter, String userFilters);
	public IQueryResultStream queryReportUnreviewedChangelists(Date from, Date to, String leaderPart, String pathFilters);
	public IQueryResultStream querySubscriptionsByAuthor(int userId);
	public IQueryResultStream querySubscriptionsByFilesAdded(String[] pathItems);
	public IQueryResultStream queryUsedReviewTemplates();
	public IQueryResultStream queryUsedRoleTemplates();

	/**
	 * Each step is named after a single version transition, and the numbering jumps between groups
	 * (41 to 500, 540 to 600, 614 to 720, 727 to 810). Only the 3-to-4 and 4-to-5 steps and
	 * refreshViews declare CollaboratorDatabaseException; of all the steps, only 3-to-4 takes the
	 * Engine.
	 */
	public void upgradeDatabaseVersion2ToVersion3();
	public void upgradeDatabaseVersion3ToVersion4(Engine engine) throws CollaboratorDatabaseException;
	public void upgradeDatabaseVersion4ToVersion5() throws CollaboratorDatabaseException;
	/**
	 * Declared among the upgrade steps and, like its neighbours, declares
	 * CollaboratorDatabaseException.
	 */
	public void refreshViews() throws CollaboratorDatabaseException;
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
	public void upgradeDatabaseVersion27ToVersion28();
	public void upgradeDatabaseVersion28ToVersion29();
	public void upgradeDatabaseVersion29ToVersion30();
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
    public void upgradeDatabaseVersion613ToVersion614();

    public void upgradeDatabaseVersion720ToVersion721();

    public void upgradeDatabaseVersion721ToVersion722();

    public void upgradeDatabaseVersion722ToVersion723();

    public void upgradeDatabaseVersion723ToVersion724();

    public void upgradeDatabaseVersion724ToVersion725();

    public void upgradeDatabaseVersion725ToVersion726();

    public void upgradeDatabaseVersion726ToVersion727();

    public void upgradeDatabaseVersion810ToVersion811();
    public void upgradeDatabaseVersion811ToVersion812();
    public void upgradeDatabaseVersion812ToVersion813();
	public void upgradeDatabaseVersion813ToVersion814();
	public void upgradeDatabaseVersion814ToVersion815();
	public void upgradeDatabaseVersion815ToVersion816();
	public void upgradeDatabaseVersion816ToVersion817();
	public void upgradeDatabaseVersion817ToVersion818();
	public void upgradeDatabaseVersion818ToVersion819();
	public void upgradeDatabaseVersion819ToVersion820();
	public void upgradeDatabaseVersion820ToVersion821();
	public void upgradeDatabaseVersion821ToVersion822();
	public void upgradeDatabaseVersion822ToVersion823();
	public void upgradeDatabaseVersion823ToVersion824();
	public void upgradeDatabaseVersion824ToVersion825();
	public void upgradeDatabaseVersion825ToVersion826();
	public void upgradeDatabaseVersion826ToVersion827();
	public void upgradeDatabaseVersion827ToVersion828();
    public void upgradeDatabaseVersion828ToVersion829();
	/**
	 * Takes the version to build indexes for as an argument, instead of being tied to one
	 * transition like the steps above.
	 */
	public void createComplexIndexes(int targetVersion);

	/**
	 * batchSize is passed through as the unit of work for the purge.
	 */
	public void purgeDiffs(int batchSize);

	public IQueryResultStream queryArchivableAttachments(Date before);

	/**
	 * Takes the license code and the API code together in one call.
	 */
	public void setStoredLicenseCodeBootstrapped(String licenseCode, String apiCode);

	/**
	 * The review and project forms take boxed ids, so null can be passed.
	 */
	public void removeOldItemsFromReviewChecklistItem(Integer reviewId);

	public void removeOldItemsFromChecklistItem(Integer projectId);

	/**
	 * Returns an int, as deleteOldNotificationsData does.
	 */
	public int removeInvalidSubscriptions(IDiagnosticRunner runner);

	/**
	 * The result is a Number, and the period is given by two dates.
	 */
	public Number getLicenseCountReachedForPeriod(Date fromDate, Date toDate);

	/**
	 * The alterColumnOnly switch selects between two variants of the same change.
	 */
	public void addPinNumberToPageCoordinate(boolean alterColumnOnly);
}
