package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.PathUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Builds report and subscription queries as SQL text through the connection's dialect. Every value
 * goes in through a dialect constant or expression helper. The connection must be set before any
 * query method runs.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	protected DatabaseConnection connection;
	QueryCollaboratorStoredProcedures storedProcsByQueryInterface;

	public IQueryResultStream queryReportReviewDetailDefects(int reviewId) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);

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
		StringBuilder sql = new StringBuilder(100);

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
		StringBuilder s = new StringBuilder(100);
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


}
