/*
 * Builds SQL text through the connection's dialect and runs it with the executeQuery,
 * executeQueryScalar and executeQueryIgnoreResult helpers: reports on changelists and defects,
 * lookups of active subscribers, and checks and updates on group membership. The GroupAncestry
 * table holds one row per (ancestor, descendant) pair of groups. addGroupAncestry and
 * removeGroupAncestry keep these pairs matching the direct parent/child links in GroupGroups, and
 * the membership queries read them with no recursion. A group's own row is the pair with both ids
 * equal, which the equal-ids branch of addGroupAncestry inserts. Two queries are passed on to
 * storedProcsByQueryInterface, so that field and connection must both be set before any method is
 * called.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.PathUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Stored procedures specific to collaborator.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	/**
	 * Supplies the dialect that formats table names, literals and functions, and the JDBC
	 * connection that each query runs on.
	 */
	protected DatabaseConnection connection;
	/**
	 * Only queryGroupsAndAncestorsByUser and queryUsersByGroupOrDescendants use this object; every
	 * other method builds its own SQL.
	 */
	QueryCollaboratorStoredProcedures storedProcsByQueryInterface;
	/**
	 * Returns changelists dated after startDate and up to endDate whose SCM identifier does not
	 * appear among changelists linked to a review, newest first. The identifier and author filters
	 * are optional. printAnd records whether a condition is already in the WHERE clause, so that
	 * the next one is joined with AND.
	 */
	@Override
	public IQueryResultStream queryReportUnreviewedChangelists( Date startDate, Date endDate, String changelistId,
			String author )
	{
		IDatabaseDialect dialect = connection.getDialect();

		final String jrcTable = dialect.getNormalizedTableName( "joinreviewchangelist" );

		final StringBuilder sql = new StringBuilder( 300 );

		sql.append( "SELECT " );
		// The dialect escapes each alias, so words such as date and comment can serve as result
		// column labels.
		sql.append( "  cl.changelist_id AS " ).append( dialect.getEscapedDatabaseObjectName( "id" ) ).append( ", " );
		sql.append( "  cl.changelist_date AS " ).append( dialect.getEscapedDatabaseObjectName( "date" ) )
				.append( ", " );
		sql.append( "  cl.changelist_author AS " ).append( dialect.getEscapedDatabaseObjectName( "author" ) )
				.append( ", " );
		sql.append( "  cl.changelist_comment AS " ).append( dialect.getEscapedDatabaseObjectName( "comment" ) )
				.append( ", " );
		sql.append( "  cl.changelist_scmidentifier AS " ).append( dialect.getEscapedDatabaseObjectName( "scm_id" ) )
				.append( ' ' );
		sql.append( "FROM " );
		sql.append( " changelist cl " );
		sql.append( "WHERE " );

		// The date range is always appended below, so the WHERE clause is never empty. Example: id
		// "123" with author "%%" gives WHERE identifier = '123' AND date > … AND date <= … AND NOT
		// IN (…).
		boolean printAnd = false;

		// A blank id or the literal "0" means no identifier filter, and the query then covers
		// every changelist in the range.
		if( StringUtils.isNotBlank( changelistId ) && !"0".equals( changelistId ) )
		{
			// The id is turned into a SQL literal by the helper rather than appended as raw text.
			String changelistIdConstant = DatabaseUtils.getSqlConstant( dialect, Integer.valueOf( 32 ), changelistId,
			                                                            "changelist.scmidentifier" );

			sql.append( dialect.getStringComparisonExpression( "  cl.changelist_scmidentifier", "=",
			                                                   changelistIdConstant ) ).append( ' ' );
			printAnd = true;
		}

		// Only the exact value "%%" skips the author filter. Any other value, including an empty
		// string, goes through the dialect's contains expression.
		if( !"%%".equals( author ) )
		{
			if( printAnd )
				sql.append( " AND " );

			sql.append( ' ' );
			sql.append( dialect.getSqlContainsString( "cl.changelist_author", author ) );
			sql.append( ' ' );

			printAnd = true;
		}

		if( printAnd )
			sql.append( " AND " );

		// The start date is exclusive and the end date inclusive, and the trailing AND joins the
		// range to the NOT IN test that follows.
		sql.append( " cl.changelist_date > " ).append( dialect.getDateConstant( startDate ) ).append( " AND " );
		sql.append( " cl.changelist_date <= " ).append( dialect.getDateConstant( endDate ) ).append( " AND " );

		// NOT IN
		sql.append( " cl.changelist_scmidentifier NOT IN ( " );
		// The subquery is not tied to the outer row. It lists every SCM identifier linked to any
		// review, so a changelist is left out whenever any changelist with the same identifier has
		// a review link.
		sql.append( "    SELECT " );
		sql.append( "    DISTINCT cl.changelist_scmidentifier " );
		sql.append( "    FROM " );
		sql.append( "      changelist cl " );
		// The link column name is the normalized table name plus "_changelistid", so it tracks
		// whatever name the dialect gives the table.
		sql.append( "      JOIN " + jrcTable + " jrc ON jrc." + jrcTable + "_changelistid = cl.changelist_id " );
		sql.append( " ) " );
		sql.append( " ORDER BY cl.changelist_date DESC " );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	/**
	 * Gives, for each user name, the number of distinct defects and the number of distinct reviews
	 * from the user's assignments. Both counts use DISTINCT because joining assignments and
	 * defects on the same user pairs every assignment row with every defect row.
	 */
	@Override
	public IQueryResultStream queryReportDefectsByUser( Date startDate, Date endDate )
	{
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder( 300 );

		String userTable = dialect.getNormalizedTableName( "user" );
		String reviewTable = dialect.getNormalizedTableName( "review" );

		sql.append( "SELECT " ).append( " u.user_name AS name, " );
		sql.append( dialect.getSqlCountFunction( "DISTINCT d.defect_id" ) ).append( " AS defects, " );
		sql.append( dialect.getSqlCountFunction( "DISTINCT a.assignment_reviewid" ) ).append( " AS reviews " );
		sql.append( "FROM " );
		sql.append( userTable ).append( " u " );
		// The review table is inner-joined on the assignment's review id, so only rows that match
		// an existing review are counted.
		sql.append( " LEFT OUTER JOIN assignment a ON a.assignment_userid = u.user_id " );
		sql.append( " INNER JOIN " ).append( reviewTable ).append( " r ON a.assignment_reviewid = r.review_id " );
		sql.append( " LEFT OUTER JOIN defect d ON d.defect_userid = u.user_id " );
		sql.append( "WHERE " );
		sql.append( " ( a.assignment_userid IS NULL OR " );
		sql.append( "   ( a.assignment_userid = u.user_id  AND " );
		// Keeps assignments whose role id leaves remainder 3 when divided by 4. Role ids 3, 7 and
		// 11 pass, and 4 does not.
		sql.append( "     ( " )
				.append( dialect.getModuloFunction( "a.assignment_roleid", dialect.getIntegerConstant( 4 ) ) )
				.append( " ) = " )
				.append( dialect.getIntegerConstant( 3 ) ).append( " ) )" );
		sql.append( " AND " );
		sql.append( " ( d.defect_id IS NULL OR d.defect_userid = u.user_id ) " );
		sql.append( " AND " );
		// Both defect date bounds are inclusive here, unlike the changelist report, which excludes
		// its start date.
		sql.append( " ( d.defect_createdon >= " ).append( dialect.getDateConstant( startDate ) ).append( ") " );
		sql.append( " AND " );
		sql.append( " ( d.defect_createdon <= " ).append( dialect.getDateConstant( endDate ) ).append( ") " );
		sql.append( " AND " );
		sql.append( " ( d.defect_id IS NULL OR d.defect_reviewid = r.review_id ) " );
		// Rows are grouped by name rather than by user id, so users who share a name are counted
		// together.
		sql.append( "GROUP BY u.user_name " );
		sql.append( "ORDER BY u.user_name " );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	/**
	 * Returns the ids of subscriptions that follow the given author and whose subscriber is
	 * flagged active ('Y').
	 */
	@Override
	public IQueryResultStream querySubscriptionsByAuthor( int authorId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String subscriptionTable = dialect.getNormalizedTableName( "subscription" );
		String userTable = dialect.getNormalizedTableName( "user" );
		// Column names are prefixed with the field form of the table name, which the dialect may
		// build differently from the table name used in FROM.
		String userTableFields = dialect.getNormalizedTableNameForFields( "user" );

		StringBuilder sql = new StringBuilder( 300 );

		sql.append( "SELECT s.subscription_id" );
		sql.append( " FROM " + subscriptionTable + " s " );
		// The inner join removes subscriptions whose subscriber id has no row in the user table.
		sql.append( " INNER JOIN " + userTable + " u ON u." + userTableFields + "_id = s.subscription_subscriberid " );
		sql.append( "WHERE (" );
		sql.append( "s.subscription_authorid = " );
		sql.append( dialect.getIntegerConstant( authorId ) );
		sql.append( ") AND " );
		sql.append( dialect.getStringComparisonExpression( "u." + userTableFields + "_active", "=",
		                                                   dialect.getStringConstant( 'Y' ) ) );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	/**
	 * Returns the ids of subscriptions with a non-empty file pattern that prefix-matches the added
	 * files and whose subscriber is active.
	 */
	@Override
	public IQueryResultStream querySubscriptionsByFilesAdded( String[] filesAdded )
	{
		// An empty array returns an empty result at once, without building SQL or touching the
		// database.
		if( ArrayUtils.isEmpty( filesAdded ) )
			return new DatabaseUtils.ListQueryResultIterator( Collections.emptyList() );

		IDatabaseDialect dialect = connection.getDialect();
		String subscriptionTable = dialect.getNormalizedTableName( "subscription" );
		String userTable = dialect.getNormalizedTableName( "user" );
		String userTableFields = dialect.getNormalizedTableNameForFields( "user" );

		// When the files share a path prefix, one comparison against that prefix replaces the
		// separate comparison for each file.
		String commonPathPrefix = PathUtils.getCommonPathPrefix( filesAdded );

		// initial buffer size estimate for the query
		final int bufLen = 30 + ( commonPathPrefix.length() > 0 ? commonPathPrefix.length() : filesAdded.length * 200 );
		// The value only sizes the builder. For example, a 20-character shared prefix gives 50,
		// and three files with no shared prefix give 630.
		StringBuilder sql = new StringBuilder( bufLen );

		sql.append( "SELECT s.subscription_id" );
		sql.append( " FROM " + subscriptionTable + " s " );
		sql.append( " INNER JOIN " + userTable + " u ON u." + userTableFields + "_id = s.subscription_subscriberid " );
		sql.append( "WHERE " );
		// Subscriptions with an empty pattern are excluded, since a zero-length leading part would
		// match any path.
		sql.append( dialect.getStringComparisonExpression( "s.subscription_filepattern", "!=",
		                                                   dialect.getStringConstant( "" ) ) );
		sql.append( " AND ( " );

		// generate the prefix-match queries
		if( commonPathPrefix.length() > 0 )
		{
			// for speed: there was a common prefix among all of the added files, so use that as the prefix-match string
			sql.append( getMatchingPrefixQuery( dialect, commonPathPrefix ) ).append( SystemUtils.LINE_SEPARATOR );
		}
		else
		{
			// for every file that was added, create a separate query to look for subscriptions that are
			// within the same folder structure as that file
			for( int i = 0; i < filesAdded.length; i++ )
			{
				// Each file adds one OR term, and all of them sit inside the parentheses opened
				// above, so the active-user test below applies to each term.
				if( i > 0 )
					sql.append( " OR " );

				sql.append( getMatchingPrefixQuery( dialect, filesAdded[ i ] ) ).append( SystemUtils.LINE_SEPARATOR );
			}
		}
		// The closing parenthesis is needed so that the trailing AND is not absorbed into the last
		// OR term.
		sql.append( " )" );
		sql.append( " AND " );
		sql.append( dialect.getStringComparisonExpression( "u." + userTableFields + "_active", "=",
		                                                   dialect.getStringConstant( 'Y' ) ) );

		return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString() );
	}

	private String getMatchingPrefixQuery( IDatabaseDialect dialect, String prefix )
	{
		final StringBuilder s = new StringBuilder( 100 );
		s.append( "CASE WHEN s.subscription_prefixlen > " ).append( prefix.length() ).append(
				" THEN " ).append( prefix.length() ).append( " ELSE s.subscription_prefixlen END" );
		final String prefixLen = s.toString();

		// The same CASE expression is the length argument on both sides, so the two sides are
		// always cut to the same length.
		final String leftSubscription = dialect.getSqlLeftFunction( "s.subscription_filepattern", prefixLen );
		final String leftPrefix = dialect.getSqlLeftFunction( dialect.getStringConstant( prefix ), prefixLen );

		return dialect.getStringComparisonExpression( leftSubscription, "=", leftPrefix );
	}

	/**
	 * Passed straight to storedProcsByQueryInterface, with no SQL built here.
	 */
	@Override
	public IQueryResultStream queryGroupsAndAncestorsByUser( Integer userId, boolean isAdmin )
	{
		return storedProcsByQueryInterface.queryGroupsAndAncestorsByUser( userId, isAdmin );
	}

	/**
	 * Reports whether the user belongs to groupId directly or, depending on the flags, through a
	 * member group that is a descendant of groupId (searchAncestors) or an ancestor of it
	 * (searchDescendants). Example: user 5 in group 10, with ancestry row (2,10) and the call (5,
	 * 2, true, false): the membership group 10 matches descendant 10 and ancestor 2, so the result
	 * is true.
	 */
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

		StringBuilder sql = new StringBuilder( " FROM " ).append( groupUsersTable ).append( " groupUsers" );
		// Listing the two tables with a comma joins every membership row with every ancestry row,
		// and the WHERE clause restricts the pairs. When neither search flag is set, the ancestry
		// table is left out and only the user's direct membership in the group is checked.
		if( searchAncestors || searchDescendants )
		{
			sql.append( ", " ).append( groupAncestryTable ).append( " ancestry" );
		}
		// The user filter applies in all three cases. The flag branches below add only the group
		// condition.
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant );
		if( searchAncestors || searchDescendants )
		{
			sql.append( " AND (" );
			// In this branch the user's group is the descendant and groupId is the ancestor, which
			// answers whether groupId sits above one of the user's groups.
			if( searchAncestors )
			{
				sql.append( '(' ).append( "groupUsers." ).append( groupIdField ).append( "=ancestry." ).append(
						descendantIdField ).append( " AND " );
				sql.append( "ancestry." ).append( ancestorIdField ).append( '=' ).append( groupConstant ).append( ')' );
				if( searchDescendants )
					sql.append( " OR " );
			}
			// Here the roles are swapped: the user's group is the ancestor and groupId the
			// descendant. With both flags set, the two tests are joined by OR inside one pair of
			// parentheses.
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
			// Without the ancestry table, only a GroupUsers row for exactly this user and group
			// counts.
			sql.append( " AND " ).append( "groupUsers." ).append( groupIdField ).append( '=' ).append( groupConstant );
		}

		// The dialect wraps the FROM/WHERE fragment in an existence query whose scalar result is
		// read as a number, and any value above zero means true.
		String sqlString = dialect.getSqlCheckIfExist( sql.toString() );
		Object matches = executeQueryScalar( connection.getConnection(), sqlString, null );
		return ( ( Number )matches ).intValue() > 0;
	}

	/**
	 * True when GroupAncestry holds the exact pair (sourceGroupId, targetGroupId). When both ids
	 * are equal, the answer rests on the group's own row being present.
	 */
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
		// Only one table is queried, so the field names are left unqualified.
		sql.append( " WHERE " ).append( ancestorIdField ).append( '=' ).append( srcGroupConstant );
		sql.append( " AND " ).append( descendantIdField ).append( '=' ).append( tgtGroupConstant );

		String sqlString = dialect.getSqlCheckIfExist( sql.toString() );
		Object matches = executeQueryScalar( connection.getConnection(), sqlString, null );
		return ( ( Number )matches ).intValue() > 0;
	}

	/**
	 * Lists every ancestor and every descendant of the groups the user belongs to. UNION removes
	 * ids that appear more than once, and a group with its own row also lists itself.
	 */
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

		sql.append( "SELECT ancestry." ).append( ancestorIdField );
		sql.append( " FROM " ).append( groupUsersTable ).append( " groupUsers, " ).append( groupAncestryTable ).append(
				" ancestry" );
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant )
				.append( " AND " );
		sql.append( "groupUsers." ).append( groupIdField ).append( '=' ).append( "ancestry." ).append(
				descendantIdField );

		// The first half follows ancestry upward from each membership and this half follows it
		// downward. Both halves return one id column, so they can be combined.
		sql.append( " UNION " );

		sql.append( "SELECT ancestry." ).append( descendantIdField );
		sql.append( " FROM " ).append( groupUsersTable ).append( " groupUsers, " ).append( groupAncestryTable ).append(
				" ancestry" );
		sql.append( " WHERE " ).append( "groupUsers." ).append( userIdField ).append( '=' ).append( userConstant )
				.append( " AND " );
		sql.append( "groupUsers." ).append( groupIdField ).append( '=' ).append( "ancestry." ).append(
				ancestorIdField );

		// The result is capped at 1000 rows, not at the dialect's maximum limit used by the report
		// queries.
		return executeQuery( connection.getConnection(), 1000, sql.toString() );
	}

	/**
	 * Passed straight to storedProcsByQueryInterface.
	 */
	@Override
	public IQueryResultStream queryUsersByGroupOrDescendants( Integer groupId )
	{
		return storedProcsByQueryInterface.queryUsersByGroupOrDescendants( groupId );
	}

	/**
	 * Records that childGroupId sits under parentGroupId by inserting every pair made of an
	 * ancestor of the parent and a descendant of the child. parentGroupId must not be null,
	 * because equals is called on it.
	 */
	@Override
	public void addGroupAncestry( Integer parentGroupId, Integer childGroupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String childGroupConstant = dialect.getIntegerConstant( childGroupId );
		String parentGroupConstant = dialect.getIntegerConstant( parentGroupId );
		final String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		// Equal ids insert the group's own row. The join below needs those rows, because a group
		// is only found among its own ancestors and descendants through them.
		if( parentGroupId.equals( childGroupId ) )
		{
			String sql = new StringBuilder().append( "INSERT INTO " ).append( groupAncestryTable )
					.append( '(' ).append( ancestorIdField ).append( ',' ).append( descendantIdField ).append( ')' )
					.append( " VALUES (" )
					.append( parentGroupConstant ).append( ',' ).append( childGroupConstant ).append( ')' ).toString();
			executeQueryIgnoreResult( connection.getConnection(), sql );
			return;
		}

		// The ON clause sets the two tables' ids separately, so the join is a cross product.
		// Example: with rows (1,1),(1,2),(2,2),(3,3),(3,4),(4,4), adding (2,3) pairs ancestors
		// {1,2} with descendants {3,4}.
		String newAncestry = new StringBuilder( "SELECT " )
				.append( "a." ).append( ancestorIdField ).append( ", " )
				.append( "d." ).append( descendantIdField )
				.append( " FROM " ).append( groupAncestryTable ).append( " a" )
				.append( " INNER JOIN " ).append( groupAncestryTable ).append( " d" )
				.append( " ON " ).append( "a." ).append( descendantIdField ).append( '=' ).append( parentGroupConstant )
				.append( " AND " ).append( "d." ).append( ancestorIdField ).append( '=' ).append( childGroupConstant ).toString();

		// The left join against existing rows and the IS NULL test drop pairs already stored, so
		// re-linking adds no duplicates. In the example, (1,3),(1,4),(2,3) and (2,4) are inserted.
		String sql = new StringBuilder( "INSERT INTO " ).append( groupAncestryTable )
				.append( '(' ).append( ancestorIdField ).append( ',' ).append( descendantIdField ).append( ')' )
				.append( " SELECT newAncestry." ).append( ancestorIdField )
				.append( ", newAncestry." ).append( descendantIdField )
				.append( " FROM " ).append( '(' ).append( newAncestry ).append( ')' ).append( " newAncestry" )
				.append( " LEFT OUTER JOIN " ).append( groupAncestryTable ).append( " existing" )
				.append( " ON " ).append( "newAncestry." ).append( ancestorIdField ).append( "=existing." ).append(
						ancestorIdField )
				.append( " AND " ).append( "newAncestry." ).append( descendantIdField ).append( "=existing." ).append(
						descendantIdField )
				.append( " WHERE " ).append( "existing." ).append( ancestorIdField ).append( " IS NULL" )
				.toString();

		// Runs as a single INSERT … SELECT, so the new pairs are computed and written by one
		// statement.
		executeQueryIgnoreResult( connection.getConnection(), sql );
	}

	/**
	 * Removes the ancestry pairs that passed through the parent→child link, then rebuilds any that
	 * remain reachable through other direct links in GroupGroups.
	 */
	@Override
	public void removeGroupAncestry( Integer parentGroupId, Integer childGroupId )
	{
		IDatabaseDialect dialect = connection.getDialect();
		String childGroupConstant = dialect.getIntegerConstant( childGroupId );
		String parentGroupConstant = dialect.getIntegerConstant( parentGroupId );
		final String groupGroupsTable = dialect.getNormalizedTableName( "GroupGroups" );
		final String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
		final String groupGroupsTableForFields = dialect.getNormalizedTableNameForFields( "GroupGroups" );
		final String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );
		String parentIdField = dialect.getNormalizedFieldName( groupGroupsTableForFields, "parentId" );
		String childIdField = dialect.getNormalizedFieldName( groupGroupsTableForFields, "childId" );
		String groupAncestryIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "id" );
		String ancestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
		String descendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

		// Equal ids remove only the group's own row.
		if( parentGroupId.equals( childGroupId ) )
		{
			String sql = "DELETE FROM "+groupAncestryTable+" WHERE "+ancestorIdField+'='+parentGroupConstant+
					" AND "+descendantIdField+'='+childGroupConstant;
			executeQueryIgnoreResult( connection.getConnection(), sql  );
			return;
		}

		// Collects the direct links whose parent is an ancestor of parentGroupId. It runs before
		// the delete, so the ancestor set is read from the ancestry as it stood before this
		// removal.
		String sql = new StringBuilder().append("SELECT g.").append( parentIdField ).append( ", g." ).append( childIdField ).append( " FROM " ).append( groupGroupsTable ).append( " g" ).append(
				" WHERE g." ).append( parentIdField ).append( " IN (" ).append( " SELECT " ).append(
				ancestorIdField ).append( " FROM " ).append( groupAncestryTable ).append( " a" ).append(
				" WHERE a." ).append( descendantIdField ).append( '=' ).append( parentGroupConstant ).append( ')' ).toString();
		// Fetched with a cap of 100000 rows and held in memory, because the links are replayed
		// after the delete.
		List<Object[]> potentialOtherPaths = QueryResultStreamUtils.resultsToList( executeQuery( connection.getConnection(), 100000, sql ) );

		// Selects the row ids of pairs (ancestor of the parent, descendant of the child), leaving
		// out each group's own row. Example: for chain 1→2→3→4, removing (2,3) selects (1,3),
		// (1,4), (2,3) and (2,4).
		sql = new StringBuilder( "SELECT " ).append( groupAncestryIdField ).append( " FROM " ).append( groupAncestryTable ).append(
				" WHERE " ).append( ancestorIdField ).append( " IN (" ).append( " SELECT " ).append( ancestorIdField ).append(
				" FROM " ).append( groupAncestryTable ).append( " a" ).append( " WHERE a." ).append( descendantIdField ).append( '=' ).append( parentGroupConstant ).append( ')' ).append(
				" AND " ).append( descendantIdField ).append( " IN (" ).append( " SELECT " ).append( descendantIdField ).append(
				" FROM " ).append( groupAncestryTable ).append( " d" ).append( " WHERE d." ).append( ancestorIdField ).append( '=' ).append( childGroupConstant ).append( ')' ).append(
				" AND " ).append( " NOT " ).append( ancestorIdField ).append( '=' ).append( descendantIdField ).toString();

		// updateOrDeleteRowsByIds puts the collected ids where {0} appears in the DELETE.
		updateOrDeleteRowsByIds( "DELETE FROM " + groupAncestryTable + " WHERE "
				+ groupAncestryIdField + " IN ( {0} )", QueryResultStreamUtils.queryToIdList( executeQuery( connection.getConnection(), 100000, sql ) ) );

		// Replaying each remaining link through addGroupAncestry reinserts the pairs that are
		// still reachable and skips those already present. In the chain example, replaying (1,2)
		// adds nothing, and (1,3) stays deleted.
		for( Object[] otherPath : potentialOtherPaths )
		{
			int otherPathParent = ( ( Number )otherPath[ 0 ] ).intValue();
			int otherPathChild = ( ( Number )otherPath[ 1 ] ).intValue();
			// The link being removed is skipped, so its pairs are not restored even if GroupGroups
			// still holds it. The Integer parameters are unboxed for the comparison.
			if( otherPathParent == parentGroupId && otherPathChild == childGroupId )
				continue;

			// Each call runs its own INSERT, so this loop issues one statement for each collected
			// link.
			addGroupAncestry( otherPathParent, otherPathChild );
		}
	}

}
