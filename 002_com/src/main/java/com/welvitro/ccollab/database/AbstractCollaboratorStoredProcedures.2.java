/*
 * Runs repository-level queries and one diagnostic repair against the database reached through the
 * protected connection field. Each query method asks the connection's IDatabaseDialect for table
 * names, constants and SQL functions, builds a SQL string, and hands it to executeQuery or
 * executeQueryScalar along with the raw connection. queryReviews and countReviews share
 * appendReviewFilter so that the list and the count use the same FROM and WHERE clauses.
 * queryActiveUsers is delegated to storedProcsByQueryInterface. The diagnostic repair works only
 * through the runner's engine and reports its outcome back to the runner.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.UtcDateUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for the dialect-driven stored procedures; the connection must be assigned before any
 * SQL-building method runs, because each one reads the dialect from it first.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {

	/**
	 * Supplies both the dialect used to shape SQL and the raw connection that every query is
	 * executed on.
	 */
	protected DatabaseConnection connection;
    /**
     * Package-private; only queryActiveUsers reads it, so it needs to be set before that method is
     * called.
     */
    QueryCollaboratorStoredProcedures storedProcsByQueryInterface;
	
	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	/**
	 * Adds every user who is missing from the built-in All Users group, then recomputes the
	 * missing set to check the result, registering exactly one completion with the runner on each
	 * path that returns.
	 */
	@Override
	public void fixAllUsersMissingMembers(IDiagnosticRunner runner) {
		

		// A missing built-in group is reported as FAILURE and ends the repair, since there is
		// nothing to associate users with.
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

		// The count is captured here because usersNotInAllUsers is reassigned by the verification
		// query further down.
		int numOrphanedUsers = usersNotInAllUsers.size();

		// The copy and sort happen only when debug logging is on, so the ordered list costs
		// nothing otherwise; sorting relies on User being Comparable.
		if(log.isDebugEnabled()){
			List<User> sortable = new ArrayList<>(usersNotInAllUsers);
			Collections.sort(sortable);
			log.debug("Users not in group 'All Users': " + sortable);
		}

		for(User user : usersNotInAllUsers){
			runner.getEngine().associateUserWithGroup(user, allUsersGroup);
			log.info("User " + user.getLogin() + " associated with group " + allUsersGroup.getDisplayName());
		}
		// A second diff, rather than trusting the association calls, decides between SUCCESS and
		// FAILURE; any user still missing is named in the failure message.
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

	/**
	 * Computes the set difference of all users minus group members. Example: system users {a, b,
	 * c} and group {a, c} give {b}. Passing usersNumTotal to usersFind asks for every user.
	 * Matching relies on User equality, and the HashSet collapses duplicates.
	 */
	private Set<User> findUsersNotInAllUsers(IDiagnosticRunner runner, GroupDescription allUsersGroup) {
		List<User> usersInAllUsers = runner.getEngine().usersByGroup(allUsersGroup);
		int numUsersInSystem = runner.getEngine().usersNumTotal();	
		List<User> usersInSystem = runner.getEngine().usersFind(numUsersInSystem);
		
		Set<User> usersNotInAllUsers = new HashSet<>(usersInSystem);
		usersNotInAllUsers.removeAll(usersInAllUsers);
		return usersNotInAllUsers;
	}
	
	
	/**
	 * Sums activity_durationsecs, optionally limited to one activity code and to reviews created
	 * strictly between the two dates. The review table is joined only when a date is given.
	 * Example: startDate set and code 'X' yield "WHERE r.review_id = a.activity_reviewid AND
	 * r.review_creationdate > … AND a.activity_code = 'X'".
	 */
	@Override
	public Long queryActivityTotalDuration(Date startDate, Date endDate, Character code) {
		final IDatabaseDialect dialect = connection.getDialect();
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String activityTable = dialect.getNormalizedTableName("activity");

		StringBuilder query = new StringBuilder(100);
		query.append("SELECT ").append(dialect.getSqlSumFunction("a.activity_durationsecs")).append(' ');
		query.append("FROM " + activityTable + " a ");
		boolean usesReview = (startDate != null) || (endDate != null);
		if (usesReview) {
			query.append(", " + reviewTable + " r ");
		}

		query.append("WHERE ");
		// With no filter at all, the dialect's constant-true expression keeps the WHERE keyword
		// valid.
		if (!usesReview && (code == null)) {
			query.append(dialect.getSqlConstantTrue());
		}
		else {
			if (usesReview) {
				query.append("  r.review_id = a.activity_reviewid");
			}
			if (startDate != null) {
				query.append(" AND r.review_creationdate > ").append(dialect.getDatetimeConstant(startDate));
			}
			if (endDate != null) {
				query.append(" AND r.review_creationdate < ").append(dialect.getDatetimeConstant(endDate));
			}
			// The code clause needs a leading AND only when the review join predicate was written
			// first; otherwise it is the first predicate.
			if (code != null) {
				if (usesReview)
					query.append(" AND ");
				query.append(" a.activity_code = ").append(dialect.getStringConstant(code.toString()));
			}
		}
		// A Long is returned as is and any other Number is narrowed with longValue; anything else,
		// such as a null sum, becomes 0.
		Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0L);
		if (queryResult instanceof Long) {
			return (Long) queryResult;
		}
		else if (queryResult instanceof Number) {
			return ((Number) queryResult).longValue();
		}
		return 0L;
	}
	
	/**
	 * Get the list of recently used assignments (in reviews created in the last 60 days) for reviews created by a
	 * particular user.
	 * 
	 * @param maxResults max number of assignments to return
	 * @param creatorId the creator's User ID
	 * @param template only list data for reviews that were created using this template; may be null  
	 * @param group only list data for reviews in this group; may be null
	 * @return list of details for recently used assignments
	 */
	@Override
	public IQueryResultStream queryAssignmentsRecent(int maxResults, int creatorId, ReviewTemplate template,
			GroupDescription group) {
		// Lists distinct role/user pairs that the creator assigned in their own reviews from the
		// last 60 days, each with the newest review creation date as lastdate.
		final IDatabaseDialect dialect = connection.getDialect();
		
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String assignmentTable = dialect.getNormalizedTableName("assignment");
		final String userTable = dialect.getNormalizedTableName("user");
		final String maxOfCreationDates = dialect.getSqlMaxFunction("r.review_creationdate");
		
		// The long literal matters because 60 days in milliseconds is 5,184,000,000, which would
		// overflow int arithmetic.
		final Date minCreationDate = UtcDateUtils.UTC(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);
		
		StringBuilder query = new StringBuilder(100);
		
		// GROUP BY on role and user makes each pair one row, and MAX picks the date used for
		// recency ordering.
		query.append("SELECT DISTINCT a.assignment_roleid, a.assignment_userid, "). append(maxOfCreationDates).append(" lastdate ");
		query.append("FROM ").append(assignmentTable).append(" a, ").append(reviewTable).append(" r, ").append(userTable).append(" u ");
		
		query.append("WHERE");
		// Reviews whose phase id is 1 are left out.
		query.append("  r.review_phaseid <> ").append(dialect.getIntegerConstant(1)).append(" AND");
		query.append("  a.assignment_reviewid = r.review_id AND"); 
		query.append("  r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
		// Every clause from here through the template and group filters ends in AND, because the
		// fixed user_active clause closes the predicate list; a new optional filter must follow
		// the same pattern.
		query.append("  r.review_creationdate >= ").append(dialect.getDateConstant(minCreationDate)).append(" AND");
		if (template != null) {
			query.append("  r.review_customfieldtemplateid = ").append(dialect.getIntegerConstant(template.getId())).append(" AND");
		}
		if (group != null) {
			query.append("  r.review_groupid = ").append(dialect.getIntegerConstant(group.getId())).append(" AND");
		}
		// Drops roles whose id modulo 4 equals 2. Example: role 6 gives 6 mod 4 = 2 and is
		// dropped, while role 5 gives 1 and is kept.
		query.append("  ( ").append(dialect.getModuloFunction("a.assignment_roleid", "4")).append(" ) <> ").append(dialect.getIntegerConstant(2)).append(" AND");
		// The creator is never suggested as their own assignee.
		query.append("  a.assignment_userid <> ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
		
		// only include assigned users that are still active
		query.append("  a.assignment_userid = u.user_id AND");
		query.append("  u.user_active = 'Y' ");
		
		query.append("GROUP BY a.assignment_roleid, a.assignment_userid ");
		// Newest pairs come first; role id and then user id break ties so the order is
		// deterministic.
		query.append("ORDER BY lastdate DESC, a.assignment_roleid, a.assignment_userid");
		
		return executeQuery(connection.getConnection(), maxResults, query.toString());
	}
	
	/**
	 * Returns assignment ids filtered by any combination of the arguments; each null or false
	 * argument adds neither its table nor its condition.
	 */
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
		
		StringBuilder query = new StringBuilder(100);
		
		query.append("SELECT a.assignment_id "); 
		query.append("FROM ").append(assignmentTable).append(" a, ").append(reviewTable).append(" r ");
		if (todo != null) {
			query.append(", ").append(todoTable);
		}
		if (onlyHoldsUpReview) {
			query.append(", ").append(roleTable).append(" rl");
		}
		query.append(" WHERE");
		// The review join is always the first predicate, so every optional filter after it can
		// simply begin with AND.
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
		// Keeps only assignments whose role row has role_completingReviews = 'C', meaning the role
		// holds up the review.
		if (onlyHoldsUpReview) {
			query.append(" AND a.assignment_roleid = rl.role_id");
			query.append(" AND rl.role_completingReviews = ").append(dialect.getStringConstant("C"));
		}
		
		// Keeps an assignment when the user's latest comment on that review is older than the
		// cutoff. If the user never commented, MAX is null and the null-value function substitutes
		// the review's creation date.
		if (noCommentsSince != null) {
			StringBuilder subquery = new StringBuilder(100);
			subquery.append(" ( SELECT MAX(comment_createdon) FROM ").append(commentTable).append(" WHERE ");
			subquery.append("     comment_reviewid = a.assignment_reviewid ");
			subquery.append(" AND comment_userid = a.assignment_userid )"); 
			query.append(" AND ").append(dialect.getDateConstant(noCommentsSince)).append(" > ").append(dialect.getSqlNullValueFunction(subquery.toString(), "r.review_creationdate"));
		}
		// Applies the same rule as the comment filter to notifications sent to the user on that
		// review.
		if (noNotificationsSince != null) {
			StringBuilder subquery = new StringBuilder(100);
			subquery.append(" ( SELECT MAX(notification_createdon) FROM ").append(notificationTable).append(" WHERE ");
			subquery.append("     notification_reviewid = a.assignment_reviewid ");
			subquery.append(" AND notification_userid = a.assignment_userid )");
			query.append(" AND ").append(dialect.getDateConstant(noNotificationsSince)).append(" > ").append(dialect.getSqlNullValueFunction(subquery.toString(), "r.review_creationdate"));
		}

		// Orders by review id rather than by assignment, so the sort direction reflects how old
		// the review is.
		query.append(" ORDER BY r.review_id ");
		if (sortOldestFirst)
			query.append("ASC");
		else
			query.append("DESC");
		
		return executeQuery(connection.getConnection(), maxResults, query.toString());
	}
	
	/**
	 * Creates a portion of the query for #queryReviews
	 * 
	 * @param query this is the query builder
	 * @param title the review title to match
	 * @param changelistName the changelist to match
	 * @param scmConfigId the SCM to match
	 * @param creatorId the review creator to match
	 * @param phaseId the review phase to match
	 * @param groupId the review group to match
	 */
	private StringBuilder appendReviewFilter
	(
		StringBuilder query, String title, String changelistName, Integer scmConfigId,
		Integer creatorId, Integer phaseId, Integer groupId
	){
		// Appends the FROM and WHERE parts shared by queryReviews and countReviews to the caller's
		// builder and returns that same builder. The caller supplies the SELECT part and any ORDER
		// BY.
		final IDatabaseDialect dialect = connection.getDialect();
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String joinReviewChangelistTable = dialect.getNormalizedTableName("joinreviewchangelist");
		final String jrcFieldTable = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
		final String changelistTable = dialect.getNormalizedTableName("changelist");
		final String scmTable = dialect.getNormalizedTableName("scm");
		final String scmTableForFields = dialect.getNormalizedTableNameForFields("scm");
		final String scmConfigTable = dialect.getNormalizedTableName("scmconfig");
		final String scmConfigTableForFields = dialect.getNormalizedTableNameForFields("scmconfig");
		
		query.append("FROM " + reviewTable + " r ");

		// The changelist and join tables are needed for both the changelist-name filter and the
		// SCM filter, because the SCM is reached through the changelist.
		if (changelistName != null || scmConfigId != null){
			query.append(", ").append(changelistTable).append(" c, ").append(joinReviewChangelistTable).append(" j ");
		}
		
		if (scmConfigId != null) {
			query.append(", ").append(scmTable).append(" s, ").append(scmConfigTable).append(" sc ");
		}

		query.append("WHERE ");
		// Records whether a predicate has already been written, so each later filter knows whether
		// to prefix AND.
		boolean requiresAnd = false;
		if (changelistName != null || scmConfigId != null) {
			query.append("r.review_id = j.").append(jrcFieldTable).append("_reviewid").append(" AND ");
			query.append("c.changelist_id = j.").append(jrcFieldTable).append("_changelistid");
			requiresAnd = true;
		}

		if (title != null){
			if(requiresAnd){ query.append(" AND "); }
			query.append(dialect.getStringComparisonExpression(" r.review_title", "=", dialect.getStringConstant(title)));
			requiresAnd = true;
		}

        if (creatorId != null) {
            if(requiresAnd){ query.append(" AND "); }
            query.append(" r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId));
            requiresAnd = true;
        }

        if (phaseId != null) {
            if(requiresAnd){ query.append(" AND "); }
            query.append(" r.review_phaseid = ").append(dialect.getIntegerConstant(phaseId));
            requiresAnd = true;
        }

        if (groupId != null) {
            if(requiresAnd){ query.append(" AND "); }
            query.append(" r.review_groupid = ").append(dialect.getIntegerConstant(groupId));
            requiresAnd = true;
        }

        if (changelistName != null){
			// The changelist name is made into a constant through DatabaseUtils.getSqlConstant,
			// tied to the changelist.scmidentifier column, rather than through getStringConstant.
			String changelistNameConstant = DatabaseUtils.getSqlConstant(dialect, Integer.valueOf(32),
			                                      changelistName, "changelist.scmidentifier");
			if(requiresAnd){ query.append(" AND "); }
			query.append(dialect.getStringComparisonExpression(" c.changelist_scmidentifier", "=",
			                                                     changelistNameConstant));
			requiresAnd = true;
		}

		if (scmConfigId != null){
			if(requiresAnd){ query.append(" AND "); }
			// Chains changelist to scm to scmconfig and then pins the config id; the three
			// conditions are written together because they depend on one another.
			query.append("c.changelist_scmid = s.").append(scmTableForFields).append("_id").append(" AND ");
			query.append("s.").append(scmTableForFields).append("_scmconfigid = sc.").append(scmConfigTableForFields).
						append("_id AND ");
			query.append("sc.").append(scmConfigTableForFields).append("_id = ").append(dialect.getIntegerConstant(scmConfigId));
			requiresAnd = true;
		}

		return query;
	}
	
	/**
	 * Get the IDs of the reviews matching the given filters, in ascending order.
	 * 
	 * @param maxResults the max number of reviews to return
	 * @param title the review title to match
	 * @param changelistName the changelist to match
	 * @param scmConfigId the SCM to match
	 */
	@Override
	public IQueryResultStream queryReviews(
		int maxResults, String title, String changelistName, Integer scmConfigId,
		Integer creatorId, Integer phaseId, Integer groupId
	){

		// DISTINCT is needed because the changelist join can repeat a review once per linked
		// changelist. Example: a review with 3 changelists would otherwise appear 3 times.
		final StringBuilder query = new StringBuilder(100);
		query.append("SELECT DISTINCT r.review_id ");
      appendReviewFilter
			(
					query, title, changelistName, scmConfigId, creatorId, phaseId, groupId
			);
      query.append(" ORDER BY r.review_id ASC");
		return executeQuery(connection.getConnection(), maxResults, query.toString());
	}

	@Override
	public int countReviews (
	    String title, String changelistName, Integer scmConfigId,
			Integer creatorId, Integer phaseId, Integer groupId
	){
		final StringBuilder query = new StringBuilder(100);
		// The count uses COUNT(DISTINCT) for the same reason, so it matches the number of ids
		// queryReviews would return without a row limit.
		query.append("SELECT COUNT(DISTINCT r.review_id) ");
      appendReviewFilter
			(
					query, title, changelistName, scmConfigId, creatorId, phaseId, groupId
			);
		// The result is cast to Number and narrowed to int; -1 is the default passed to the scalar
		// call.
		return ((Number)executeQueryScalar
				(
						connection.getConnection(), query.toString(), -1
				)).intValue();
	}

	/**
	 * Get the IDs of the reviews created in the given time period, newest first, optionally filtered by creator.
	 * @param maxResults the max number of reviews to return
	 * @param startDate the start of the time period to search
	 * @param endDate the end of the time period to search
	 * @param creatorLike text contained in the creator's name or login; may be blank
	 */
	@Override
	public IQueryResultStream queryReviews(int maxResults, Date startDate, Date endDate, String creatorLike) {
		// Unlike queryActivityTotalDuration, both date bounds here are inclusive, and the user
		// table is always joined so the creator can be matched by name or login.
		final IDatabaseDialect dialect = connection.getDialect();
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String userTable = dialect.getNormalizedTableName("user");
		
		StringBuilder query = new StringBuilder(100);
		query.append("SELECT DISTINCT r.review_id ");
		query.append("FROM ").append(reviewTable).append(" r, ").append(userTable).append(" u ");
		query.append("WHERE");
		query.append("  r.review_creatorid = u.user_id");
		
		// A blank or null creatorLike adds no condition; otherwise a match in either the name or
		// the login is enough.
		if (!StringUtils.isBlank(creatorLike)) {
			query.append(" AND ( ").append(dialect.getSqlContainsString("u.user_name", creatorLike));
			query.append(    "    OR ").append(dialect.getSqlContainsString("u.user_login", creatorLike)).append(" )");
		}

		if (startDate != null){
			query.append(" AND r.review_creationdate >= ").append(dialect.getDatetimeConstant(startDate));
		}

		if (endDate != null){
			query.append(" AND r.review_creationdate <= ").append(dialect.getDatetimeConstant(endDate));
		}
		
		query.append(" ORDER BY r.review_id DESC");
		return executeQuery(connection.getConnection(), maxResults, query.toString());
	}

	@Override
	public Integer queryLargestReviewId() {
		// Returns the highest review id, with the dialect turning its raw SQL value into an
		// Integer.
		final IDatabaseDialect dialect = connection.getDialect();
      final String reviewTable = dialect.getNormalizedTableName("review");

      final StringBuilder query = new StringBuilder(100);
		query.append("SELECT ").append(dialect.getSqlMaxFunction("r.review_id"));
		query.append("FROM " + reviewTable + " r");
      final Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0);
		return dialect.convertSqlToInteger(queryResult);
	}

	@Override
	public Integer queryLargestPinNumber(int initialVersionID) {
		// Returns the highest pin number among page coordinates with the given initial version id.
		// Field names are normalized against the table name, and the int argument is written
		// straight into the SQL.
		final IDatabaseDialect dialect = connection.getDialect();
		final String pagecoordinateTable = dialect.getNormalizedTableName("pagecoordinate");
		final String initialVersionIdField = dialect.getNormalizedFieldName(pagecoordinateTable, "initialVersionid");
		final String pinNumberField = dialect.getNormalizedFieldName(pagecoordinateTable, "pinnumber");

		final StringBuilder query = new StringBuilder(100);
		query.append("SELECT ").append(dialect.getSqlMaxFunction(pinNumberField));
		query.append(" FROM " + pagecoordinateTable);
		query.append(" WHERE " + initialVersionIdField + " = " + initialVersionID);

		final Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0);
		return dialect.convertSqlToInteger(queryResult);
	}
	
	/**
	 * Delegates entirely to storedProcsByQueryInterface and builds no SQL here.
	 */
	@Override
	public IQueryResultStream queryActiveUsers(int maxResults, boolean includeSysadmin, Date activeAfter, boolean loggedInOrder, boolean onlyCountLoggedIn) {
		return storedProcsByQueryInterface.queryActiveUsers(maxResults, includeSysadmin, activeAfter, loggedInOrder, onlyCountLoggedIn);
	}

	@Override
	public IQueryResultStream queryReviewContributors(int reviewId) {
		// Collects the ids of every user tied to one review (assignees, comment authors, defect
		// authors and the creator) as one UNION of four single-column selects.
		IDatabaseDialect dialect = connection.getDialect();

		// the review ID is an int, so its constant is safe to stitch into the queries
		String reviewIdConstant = dialect.getIntegerConstant(reviewId);
		StringBuilder builder = new StringBuilder();


		// ================================
		// for any assignment, put the user in the list
		{
			// DialectTable turns logical field names such as userid into the dialect's column
			// names for the entity's table.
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

		// UNION, unlike UNION ALL, removes duplicates, so a user who both commented and is
		// assigned appears once.
		StringBuilder sql = new StringBuilder();
		sql.append(sqlAssignments).append(" UNION ");
		sql.append(sqlComments).append(" UNION ");
		sql.append(sqlDefects).append(" UNION ");
		sql.append(sqlReview);

		// The stream is capped at 1000 contributor rows.
		return executeQuery(connection.getConnection(), 1000, sql.toString());
	}
	
}
