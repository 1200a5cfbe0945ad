/*
 * Builds report queries as SQL text against the protected connection and hands each to
 * executeQuery, which returns the rows as a stream. Every method first takes the dialect from that
 * connection. The dialect supplies table and column prefixes, escaped names, constants and
 * functions, so one query shape works on each supported database. The dates, ids and names given
 * by the caller become literal constants in the text, not bound parameters. The application state
 * report also wraps its raw row stream so that callers read typed log entries.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

abstract public class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	/**
	 * The only state the methods share; every query reads both the dialect and the JDBC connection
	 * from it, so it must be set before any method is called.
	 */
	protected DatabaseConnection connection;

	@Override
	public IQueryResultStream queryReportReviewActivityOverTime(Date startDate, Date endDate, Integer userId)
	{
		// Bucket width in seconds; an activity starting at 7300 seconds gives 7300/3600, which
		// rounds to bucket 2.
		final int SECONDS_IN_TIME_BUCKET = 3600;
		IDatabaseDialect dialect = connection.getDialect();

		String activityTable = dialect.getNormalizedTableName("activity");
		String activityField = dialect.getNormalizedTableNameForFields("activity");
		String activityStart = activityTable + "." + activityField + "_startsecs";
		String activityUserId = activityTable + "." + activityField + "_userid";
		// The bucket index expression is built once and reused, so the inner query groups and
		// returns the same value.
		String timeBucket = dialect.getSqlRoundFunction(activityStart + "/" + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET));

		// each user counted once per hour bucket in which they had activity
		StringBuilder queryUsersInBuckets = new StringBuilder(300);
		// Starting the WHERE with the dialect's constant true lets each optional filter below
		// begin with AND, whichever of them are present.
		queryUsersInBuckets.append("SELECT DISTINCT ").append(timeBucket).append(" AS hourbucket, ")
			.append(activityUserId).append(" AS userid ").append(" FROM ").append(activityTable).append(" WHERE ")
			.append(dialect.getSqlConstantTrue());
		// A null bound drops that filter, and both bounds are inclusive; with all three arguments
		// null the query covers the whole activity table.
		if( startDate != null )
		{
			queryUsersInBuckets.append(" AND ").append(activityStart).append(">=")
				.append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(startDate)));
		}
		if( endDate != null )
		{
			queryUsersInBuckets.append(" AND ").append(activityStart).append("<=")
				.append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(endDate)));
		}
		if( userId != null )
		{
			queryUsersInBuckets.append(" AND ").append(activityUserId).append("=")
				.append(dialect.getIntegerConstant(userId.intValue()));
		}

		// Turns the bucket index back into seconds, so bucket 2 is reported as 7200.
		String timeBucketSecs = "b.hourbucket * " + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET);
		// DISTINCT in the inner query keeps one row per user per bucket, so COUNT here gives
		// distinct active users per hour. Hours without activity produce no row at all.
		String queryNumUsersPerBucket = "SELECT " + timeBucketSecs + ", COUNT(b.userid) FROM (" + queryUsersInBuckets
			+ ") b GROUP BY b.hourbucket ORDER BY b.hourbucket";

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), queryNumUsersPerBucket);
	}

	@Override
	public ITypedInputStream<ICollaboratorStoredProcedures.ApplicationStateLogEntry> queryReportApplicationStateLog(Date startDate,
			Date endDate)
	{
		IDatabaseDialect dialect = connection.getDialect();

		String stateTable = dialect.getNormalizedTableName("appstate");
		String stateField = dialect.getNormalizedTableNameForFields("appstate");
		String stateId = stateTable + "." + stateField + "_id";
		String stateTimestamp = stateTable + "." + stateField + "_snapshot";
		String stateNumUsersLoggedIn = stateTable + "." + stateField + "_nusersloggedin";
		String stateNumUsersActivePastMonth = stateTable + "." + stateField + "_nuserspastmonth";
		// The bounds come from the helper methods, which decide how a null date is handled;
		// BETWEEN includes both ends.
		String sqlStartDate = dialect.getDatetimeConstant(getLowerBoundDate(startDate));
		String sqlEndDate = dialect.getDatetimeConstant(getUpperBoundDate(endDate));

		// Passes 0 as the limit where the other reports pass the dialect's maximum.
		final IQueryResultStream resultStream = executeQuery(connection.getConnection(), 0,
			"SELECT " + stateTimestamp + "," + stateNumUsersLoggedIn + "," + stateNumUsersActivePastMonth + " FROM "
			+ stateTable + " WHERE " + stateTimestamp + " BETWEEN " + sqlStartDate + " AND " + sqlEndDate
			+ " ORDER BY " + stateId);

		// wraps each result row in a log entry
		return new ITypedInputStream<ICollaboratorStoredProcedures.ApplicationStateLogEntry>()
		{
			@Override
			public ICollaboratorStoredProcedures.ApplicationStateLogEntry read() throws IOException
			{
				// A null row marks the end of the results and is returned as-is, so the wrapper
				// also ends with null.
				Object[] row = resultStream.read();
				if( row == null )
				{
					return null;
				}
				// The row is handed over whole, so the entry relies on the SELECT order above:
				// snapshot time, users logged in, users active in the past month.
				return new ICollaboratorStoredProcedures.ApplicationStateLogEntry(row);
			}

			// The caller must close this wrapper to release the query stream underneath.
			public void close() throws IOException
			{
				resultStream.close();
			}
		};
	}
	
	@Override
    public IQueryResultStream queryReportChangesList(Date startDate, Date endDate, boolean joinReviewIDs)
    {
		IDatabaseDialect dialect = connection.getDialect();
		
		String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");

		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ");
		sql.append(" c.changelist_scmidentifier AS scmid, "); 
		// The aliases date and comment go through the dialect's escaping, since both can be
		// reserved words in SQL.
		sql.append(" c.changelist_date AS ").append(dialect.getEscapedDatabaseObjectName("date")).append(", "); 
		sql.append(" c.changelist_comment AS ").append(dialect.getEscapedDatabaseObjectName("comment")).append(", "); 
		sql.append(" c.changelist_id "); 
		// This column and the join below use the same flag and must change together. The inner
		// join drops changelists with no review, and a changelist in two reviews appears twice.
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
		// The start bound is exclusive and the end bound inclusive, so back-to-back ranges never
		// count a row twice. The report methods below use the same pattern.
		sql.append(" c.changelist_date > ").append(dialect.getDateConstant(startDate)).append(' ');
		sql.append(" AND "); 
		sql.append(" c.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY c.changelist_id");
	
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream queryReportDefectList(Date startDate, Date endDate)
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);

		String reviewTable = dialect.getNormalizedTableName("review");
		String userTable = dialect.getNormalizedTableName("user");
		String versionTable = dialect.getNormalizedTableName("version");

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
		// The inner joins leave out defects without a matching user or review. The outer join
		// keeps defects with no version, which then have a null version_path.
		sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = d.defect_userid ");
		sql.append(" INNER JOIN ").append(reviewTable).append(" r ON r.review_id = d.defect_reviewid ");
		sql.append(" LEFT OUTER JOIN ").append(versionTable).append(" v ON d.defect_versionid = v.version_id ");
		sql.append("WHERE ");
		sql.append(" d.defect_createdon > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" d.defect_createdon <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY d.defect_id ");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}
	
	@Override
	public IQueryResultStream queryReportReviewDetailParticipants(int reviewId)
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(150);
	
		String userTable = dialect.getNormalizedTableName("user");
		String sqlReviewId = dialect.getIntegerConstant(reviewId);
		
		sql.append("SELECT ");
		sql.append(" r.role_displayname AS role, ");
		// Activity time is summed for each role and user. A user with two roles in the review gets
		// two rows, each with the same total.
		sql.append(dialect.getSqlSumFunction("ac.activity_durationsecs")).append(" AS timeinreview, ");
		sql.append(" u.user_name AS username, ");
		sql.append(" u.user_id, ");
		sql.append(" r.role_id ");
		sql.append("FROM ");
	    sql.append(userTable).append(" u ");
	    sql.append(" INNER JOIN assignment a ON u.user_id = a.assignment_userid ");
	    sql.append(" INNER JOIN role r ON r.role_id = a.assignment_roleid ");
	    // The activity join matches on user only. The WHERE clause then limits it to this review,
	    // so assigned users with no activity in the review are left out.
	    sql.append(" INNER JOIN activity ac ON ac.activity_userid = u.user_id ");
		sql.append("WHERE");
		sql.append(" a.assignment_reviewid = ").append(sqlReviewId);
		sql.append(" AND ac.activity_reviewid = ").append(sqlReviewId).append(' ');
		sql.append("GROUP BY r.role_displayname, u.user_name, u.user_id, r.role_id ");
		sql.append("ORDER BY r.role_id ASC, u.user_name ASC ");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream queryReportReviewDetailDefects(int reviewId)
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);
		
		String userTable = dialect.getNormalizedTableName("user");

		sql.append("SELECT ");
		sql.append(" d.defect_id AS id, ");
		sql.append(" d.defect_createdon AS creation_date, ");
		sql.append(" d.defect_text AS defect_text, ");
		sql.append(" u.user_name, ");
		sql.append(" u.user_email ");
		sql.append("FROM  ");		
		sql.append(" defect d ");
		sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = d.defect_userid "); 
		sql.append("WHERE ");
		sql.append(" d.defect_reviewid = ").append(dialect.getIntegerConstant(reviewId)).append(' ');
		
		// Highest defect id first, the reverse of the other defect report.
		sql.append("ORDER BY d.defect_id DESC");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}
	
	@Override
	public IQueryResultStream queryReportMetricsByReview(Date startDate, Date endDate)
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);
		
		String reviewTable = dialect.getNormalizedTableName("review");
		 
		sql.append("SELECT ");
		sql.append(" r.review_id AS id, ");
		// With the outer join, a review with no defects still gets a row. COUNT skips the null
		// defect_id there, so it reports 0.
		sql.append(dialect.getSqlCountFunction(" d.defect_id ")).append(" AS defects, ");
		sql.append(" r.review_title title ");
		sql.append("FROM ");
		sql.append(reviewTable).append(" r "); 
		sql.append(" LEFT OUTER JOIN defect d ON d.defect_reviewid = r.review_id ");		
		sql.append("WHERE ");		
		sql.append(" r.review_creationdate > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" r.review_creationdate <= ").append(dialect.getDateConstant(endDate)).append(" AND ");
		// Only reviews whose phase id equals 5 are included.
		sql.append(" r.review_phaseid = ").append(dialect.getIntegerConstant(5)).append(' ');
		sql.append("GROUP BY r.review_id, r.review_title ");
		sql.append("ORDER BY r.review_id ");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}	
	
	/**
	 * Counts defects of reviews created in the range, for each select item of the metadata field
	 * whose title equals metaDataType. The Type and Severity reports both call it.
	 */
	private IQueryResultStream queryReportMetricByDefectMetaData(Date startDate, Date endDate, String metaDataType)
	{
		IDatabaseDialect dialect = connection.getDialect();
		
		StringBuilder sql = new StringBuilder(500);
		
		String reviewTable = dialect.getNormalizedTableName("review");
		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mdvsTable = dialect.getNormalizedTableName("metadatavaluestring");
		String itemTable = dialect.getNormalizedTableName("metadataselectitem");
			
		sql.append("SELECT ");
		sql.append(" item." + itemTable + "_title AS title, ");
		sql.append(" item." + itemTable + "_description AS description, ");
		sql.append(dialect.getSqlCountFunction("d.defect_id")).append(" AS total, ");
		sql.append(" item." + itemTable + "_id, ");
		sql.append(" item." + itemTable + "_seq ");
		sql.append("FROM ");
		sql.append(reviewTable).append(" r ");		
		sql.append(" INNER JOIN defect d ON d.defect_reviewid = r.review_id ");		
		sql.append(" INNER JOIN " + mdvsTable + " mdvs ON mdvs." + mdvsTable + "_targetid = d.defect_id ");
		// Metadata values are stored as strings, so the item id is cast to varchar before the
		// comparison; comparing the two types directly would not match.
		sql.append(" INNER JOIN " + itemTable + " item ON mdvs." + mdvsTable + "_value = " + dialect.getCastIntToVarchar("item." + itemTable + "_id" ));
		sql.append(" INNER JOIN " + mddTable + " mdd ON mdd." + mddTable + "_id = item." + itemTable + "_fieldid");		
		sql.append(" WHERE ");		
		sql.append(" r.review_creationdate > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" r.review_creationdate <= ").append(dialect.getDateConstant(endDate)).append(" AND ");
		// The field title is quoted as a string literal by the dialect, so it has to match the
		// stored title exactly.
		sql.append(" mdd." + mddTable + "_title = ").append(dialect.getStringConstant(metaDataType)).append(' ');
		sql.append("GROUP BY item." + itemTable + "_id, item."+ itemTable + "_title, item."+ itemTable + "_description, item."+ itemTable + "_seq ");
		// Items come back in their sequence order, and the id breaks ties between equal sequence
		// numbers.
		sql.append("ORDER BY item." + itemTable + "_seq ASC, item."+ itemTable + "_id ASC ");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream queryReportMetricByDefectType(Date startDate, Date endDate)
	{
		return queryReportMetricByDefectMetaData(startDate, endDate, "Type");
	}
	
	@Override
	public IQueryResultStream queryReportMetricByDefectSeverity(Date startDate, Date endDate)
	{
		return queryReportMetricByDefectMetaData(startDate, endDate, "Severity");
	}
	
	@Override
	public IQueryResultStream queryReportReviewList(Date startDate, Date endDate, boolean completed, String creatorName)
	{
		IDatabaseDialect dialect = connection.getDialect();
		// Get a list of reviews and their creators
		StringBuilder sql = new StringBuilder(200);
		
		String reviewTable = dialect.getNormalizedTableName("review");
		String userTable   = dialect.getNormalizedTableName("user");   
		// The column alias user is escaped, since user is a reserved word in several databases.
		String userAlias   = dialect.getEscapedDatabaseObjectName("user");

		sql.append("SELECT ");		
		sql.append(" r.review_id AS id, ");
		sql.append(" r.review_title AS title, ");
		sql.append(" r.review_creationdate AS creationdate, ");
		sql.append("  ").append(getPhaseNameQuery("r")).append(" AS phase, ");		
		sql.append(" u.user_name AS " + userAlias + ", ");
		sql.append(" u.user_email AS email, ");
		// Counts assignment rows for each review. Because the join is an inner join, reviews with
		// no assignments are missing from the report entirely.
		sql.append(dialect.getSqlCountFunction("a.assignment_reviewid")).append(" AS assignments ");				
		sql.append("FROM ");
		sql.append(reviewTable).append(" r ");
		sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = r.review_creatorid ");		
		sql.append(" INNER JOIN assignment a ON a.assignment_reviewid = r.review_id ");		
		sql.append("WHERE ");	
		sql.append(" r.review_creationdate > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" r.review_creationdate <= ").append(dialect.getDateConstant(endDate)).append(' ');
		// When completed reviews are excluded, only phases whose code is below the COMPLETED code
		// remain.
		if (!completed)
			sql.append(" AND r.review_phaseid < ").append(dialect.getIntegerConstant(Phase.COMPLETED.getDbCode())).append(' ');		
		// A null, empty or whitespace-only name adds no filter; otherwise the dialect builds a
		// contains-match on the user name.
		if (!StringUtils.isBlank(creatorName))
			sql.append(" AND ").append(dialect.getSqlContainsString("u.user_name", creatorName)).append(' ');
		
		// The GROUP BY includes review_phaseid because the phase column in the SELECT is derived
		// from it.
		sql.append("GROUP BY r.review_id, r.review_title, r.review_creationdate, r.review_phaseid, u.user_name, u.user_email ");
		sql.append("ORDER BY r.review_id DESC");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream queryReportReviewsByChangelist(Date startDate,
			Date endDate, String changelistId, String creatorName)
	{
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
		sql.append("  ").append(getPhaseNameQuery("r")).append(" AS phase_title, ");
		sql.append("  cl.changelist_id AS changelist_id ");
		sql.append("FROM ");
		sql.append(reviewTable).append(" r ");
		sql.append("  INNER JOIN " + jrcTable + " jrc ON jrc." + jrcTable + "_reviewid = r.review_id ");
		sql.append("  INNER JOIN changelist cl on cl.changelist_id = jrc." + jrcTable + "_changelistid ");
		sql.append("WHERE ");
		// A changelist with no date passes both range checks, so undated changelists show up
		// whatever the range.
		sql.append("  (cl.changelist_date IS NULL OR cl.changelist_date > ").append(dialect.getDateConstant(startDate)).append(") AND ");
		sql.append("  (cl.changelist_date IS NULL OR cl.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(") ");
		// The value %% is treated like an empty name, meaning no author filter is added.
		if( !StringUtils.isEmpty(creatorName) && !creatorName.equals("%%") )
		{
			sql.append("  AND ");
			sql.append(dialect.getSqlContainsString("cl.changelist_author", creatorName));
			sql.append(' ');
		}
		
		// An empty id or "0" means no changelist filter. Any other value goes through
		// DatabaseUtils to become a constant for the identifier column.
		if( StringUtils.isNotEmpty(changelistId) && !"0".equals(changelistId) )
		{
			String changelistIdConstant = DatabaseUtils.getSqlConstant(dialect, Integer.valueOf(32), changelistId, "changelist.scmidentifier");
			sql.append("  AND cl.changelist_scmidentifier = ").append(changelistIdConstant).append(' ');
		}
		// Sorts by the scm_id alias, so the order follows that column's type, not the review id.
		sql.append("ORDER BY scm_id DESC");
		
		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	@Override
	public IQueryResultStream queryReportUserlist(String login, String fullname)
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(300);
		
		String userTable = dialect.getNormalizedTableName("user");
	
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
				
		// An empty login or fullname, or the value %%, counts as no filter for that field.
		boolean noLogin = "%%".equals(login) || StringUtils.isEmpty(login);
		boolean noFullname = "%%".equals(fullname) || StringUtils.isEmpty(fullname);

		// WHERE is added only when at least one filter is present, and AND only when both are;
		// with neither, every user is returned.
		if( !noLogin || !noFullname ) 
		{
			sql.append("WHERE ");
			boolean hasLogin = false;
			if( !noLogin )
			{
				sql.append(' ');
				sql.append(dialect.getSqlContainsString("u.user_login", login));
				sql.append(' ');
				hasLogin = true;
			}			
			
			if (!noFullname)
			{			
				if (hasLogin)
					sql.append(" AND ");
				
				sql.append(' ');
				sql.append(dialect.getSqlContainsString("u.user_name", fullname));
				sql.append(' ');
			}
		}
		// Results are ordered by login whichever filters apply.
		sql.append("ORDER BY u.user_login");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

}
