/*
 * Builds SQL text for user lookups, the stored data version, license metadata updates and a set of
 * reporting views, and passes it to inherited execution helpers or view recreation. Each
 * SQL-building method takes the dialect from the shared connection field and maps logical names
 * through getNormalizedTableName for tables and getNormalizedTableNameForFields for column
 * prefixes before concatenating SQL. The two global-string lookups instead forward to
 * storedProcsByQueryInterface. refreshViews creates its views in an order where later view
 * definitions select from earlier ones, so review_metrics_summary reads review_activity_summary,
 * review_version_summary and review_defect_summary.
 */
package com.welvitro.ccollab.database;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Implements common functionality that works across all database platforms
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	/**
	 * Supplies both the dialect and the connection handed to every execute helper; every
	 * SQL-building method dereferences it, so it has to be assigned before any of them runs.
	 */
	protected DatabaseConnection connection;
	/**
	 * Only the two global-string lookups below use this; every other method builds its own SQL.
	 */
	QueryCollaboratorStoredProcedures storedProcsByQueryInterface;
	
	@Override
	public String querySystemGlobalString(String key)
	{
		return storedProcsByQueryInterface.querySystemGlobalString(key);
	}
	
	@Override
	public String querySystemGlobalStringBig(String key)
	{
		return storedProcsByQueryInterface.querySystemGlobalStringBig(key);
	}
	
	@Override
	public IQueryResultStream queryAssignableUsersLike(final int maxResults, final String like, final String sysadmin,
			final Integer groupId)
	{
		// A groupId of zero or less leaves the query unrestricted by group; the comparison
		// auto-unboxes groupId. With groupId 7, the group tables and join conditions are added and
		// only users under group 7 match.
		final boolean filterGroup = groupId > 0;
		final IDatabaseDialect dialect = connection.getDialect();
		// Each logical table gets two names: the table name for FROM and a field prefix that
		// columns are built from, e.g. prefix plus "_login".
		final String userTable = dialect.getNormalizedTableName("user");
		final String userTableFields = dialect.getNormalizedTableNameForFields("user");
		final String groupUsersTable = dialect.getNormalizedTableName("groupUsers");
		final String groupUsersTableFields = dialect.getNormalizedTableNameForFields("groupUsers");
		final String groupAncestryTable = dialect.getNormalizedTableName("groupAncestry");
		final String groupAncestryTableFields = dialect.getNormalizedTableNameForFields("groupAncestry");
		final StringBuilder query = new StringBuilder(100);
		// DISTINCT is needed because the ancestry join can reach the same user through several
		// descendant groups; the id, login and displayname aliases are the column names of the
		// result and the ORDER BY key.
		query.append("SELECT DISTINCT u.").append(userTableFields).append("_id id, ");
		query.append("u." + userTableFields + "_login login, ");
		query.append("u." + userTableFields + "_name displayname ");
		query.append("FROM ").append(userTable).append(" u ");
		if (filterGroup)
		{
			// These are comma joins, so they depend on the three join conditions appended in the
			// filterGroup block further down to avoid a cross product.
			query.append(", ").append(groupUsersTable).append(" gu, ").append(groupAncestryTable).append(" ga ");
		}
		query.append("WHERE ( "); // (u.login contains 'like' OR u.name contains 'like' )
		// The login and name contains-tests are wrapped in one pair of parentheses so the OR does
		// not bind with the ANDs that follow.
		query.append(dialect.getSqlContainsString("u." + userTableFields + "_login", like));
		query.append(" OR ");
		query.append(dialect.getSqlContainsString("u." + userTableFields + "_name", like));
		query.append(" ) AND ");
		//active
		query.append(" u.").append(userTableFields).append("_active = ")
				.append(dialect.getStringConstant('Y')).append(' ');
		// A null or blank sysadmin skips this filter; otherwise that exact login is excluded with
		// a dialect string comparison using <>.
		if (StringUtils.isNotBlank(sysadmin))
		{
			query.append("AND ").append(
					dialect.getStringComparisonExpression("u." + userTableFields + "_login", "<>", dialect
							.getStringConstant(sysadmin)));
		}
		if (filterGroup)
		{
			// Chains user to group membership, membership group to an ancestry descendant, and
			// that descendant's ancestor to groupId, so members of groupId and of every group
			// listed as its descendant match.
			query.append(" AND u.").append(userTableFields).append("_id = gu.").append(groupUsersTableFields).append(
					"_userid");
			query.append(" AND gu.").append(groupUsersTableFields).append("_groupid = ga.").append(
					groupAncestryTableFields).append("_descendantid");
			query.append(" AND ga.").append(groupAncestryTableFields).append("_ancestorid = ").append(
					dialect.getIntegerConstant(groupId));
		}
		query.append(" ORDER BY displayname ASC");
		final String sql = query.toString();
		// maxResults is passed on to executeQuery together with the finished SQL.
		return executeQuery(connection.getConnection(), maxResults, sql);
	}
	
	@Override
	public int queryDatabaseVersion()
	{
		IDatabaseDialect dialect = connection.getDialect();
		try
		{
			// we may or may not be in a raw imported database, where none of the data exists 
			connection.setLoggingSqlErrors( false );
			final String mdiTable = dialect.getNormalizedTableName("metadatavalueinteger");
			final String mdiTableField = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
			final String mddTable = dialect.getNormalizedTableName("metadatadescription");
			final String mddTableField = dialect.getNormalizedTableNameForFields("metadatadescription");
			// The two finders select the description titled data-version in category System; the
			// join at the end links its id to the integer value row's fieldid.
			String dataVersionFinder = 
					dialect.getStringComparisonExpression(mddTableField + "_title", "=",
					dialect.getStringConstant("data-version") );
			String dataVersionFinder2 = 
					dialect.getStringComparisonExpression(mddTableField + "_category", "=",
					dialect.getStringConstant("System") );
			
			// The scalar is cast to Number and narrowed with intValue, so whatever numeric type
			// the driver returns becomes an int.
			return ((Number)executeQueryScalar( connection.getConnection(), 
					"SELECT " + mdiTableField + "_value " +
					"FROM " + mdiTable + "," + mddTable + " WHERE " + dataVersionFinder + " AND " + dataVersionFinder2 + " AND " + 
					mddTableField + "_id=" + mdiTableField + "_fieldid" ,
					0 )).intValue();
		}
		catch( CollaboratorDatabaseException ex )
		{
			// Only wrapped failures are inspected: the SQLException is located anywhere in the
			// cause chain with ExceptionUtils and handed to the dialect's missing-table test.
			if ( ex.getCause() != null )
			{
				int sqlIndex = ExceptionUtils.indexOfType(ex, SQLException.class);
				if ( sqlIndex >= 0 &&
					 dialect.isErrorTableDoesNotExist( (SQLException)ExceptionUtils.getThrowables( ex )[sqlIndex] ) )
				{
					//this is a fresh (empty) database
					return 0;
				}
			}
			// Any failure other than a missing table is rethrown wrapped in a new exception.
			throw new CollaboratorDatabaseException( ex );
		}
		finally
		{
			// Runs on return and on throw, so SQL error logging is switched back on for later
			// queries after it was muted above.
			connection.setLoggingSqlErrors( true );
		}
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
		
		// The scalar result is narrowed to int the same way as in queryDatabaseVersion.
		return ((Number)executeQueryScalar( connection.getConnection(), sql, 0 )).intValue();
	}
	
	/**
	 * Updates the value column of every row in the given metadata value table whose fieldid equals
	 * the id of the description titled key; no row is inserted, so only existing rows change.
	 */
	private void setMetadataLicenseInfo( String tableName, String key, String value )
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String tableMdvs = dialect.getNormalizedTableName( tableName );
		final String fieldMdvsValue = dialect.getNormalizedTableNameForFields( tableName ) + "_value";
		final String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields( tableName ) + "_fieldid";
	
		String valueSet = dialect.getStringConstant( value );
		// The description id is looked up with its own query before the UPDATE text is built.
		int fieldId = getMetadatadescriptionID( key );
	
		String sql = "UPDATE " + tableMdvs + " SET " + fieldMdvsValue +
			"= " + valueSet + " WHERE " + fieldMdvsFieldId + "= " + fieldId ;
	
		executeQueryIgnoreResult( connection.getConnection(), sql );
	}
	
	@Override
	public void setStoredLicenseCodeBootstrapped( String companyKey, String licenseCodeList )
	{
		// The company key goes to the string value table and the license list to the big-string
		// table; each call issues its own UPDATE.
		setMetadataLicenseInfo( "metadatavaluestring", "license-company-key", companyKey );
		setMetadataLicenseInfo( "metadatavaluestringbig", "license-list", licenseCodeList );
	}
	
	/**
	 * Utility to get the id of the integer metadata value row holding the current data version
	 */
	private int getDatabaseVersionMetaDataFieldId() 
	{
		// Uses the same data-version filter as queryDatabaseVersion but returns the value row's
		// own id rather than its value, and has no missing-table handling.
		IDatabaseDialect dialect = connection.getDialect();
		final String mdiTable = dialect.getNormalizedTableName("metadatavalueinteger");
		final String mdiTableField = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
		final String mddTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddTableField = dialect.getNormalizedTableNameForFields("metadatadescription");
		String dataVersionFinder = 
			dialect.getStringComparisonExpression(mddTableField + "_title", "=",
			dialect.getStringConstant("data-version") );
		String dataVersionFinder2 = 
			dialect.getStringComparisonExpression(mddTableField + "_category", "=",
			dialect.getStringConstant("System") );
		
		return ((Number)executeQueryScalar( connection.getConnection(), 
			"SELECT " + mdiTableField + "_id " +
			"FROM " + mdiTable + "," + mddTable + " WHERE " + dataVersionFinder + " AND " + dataVersionFinder2 + " AND " + 
			mddTableField + "_id=" + mdiTableField + "_fieldid" ,
			0 )).intValue();
	}
	
	@Override
	public void setDatabaseVersion(int version)
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String mdiTable = dialect.getNormalizedTableName("metadatavalueinteger");
		final String mdiTableField = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
		String versionConstant = dialect.getIntegerConstant(version);
		// The row id is fetched first and then used as the UPDATE key; for version 42 stored in
		// row 5 this yields SET ..._value=42 WHERE ..._id=5.
		String rowId = dialect.getIntegerConstant(getDatabaseVersionMetaDataFieldId());
		
		executeQueryIgnoreResult( connection.getConnection(), 
			"UPDATE " + mdiTable + " SET " + mdiTableField + "_value=" + versionConstant 
			+ " WHERE " + mdiTableField + "_id=" + rowId);
	}
	
	/**
	 * Regenerates all optimized views used by the application.
	 */
	@Override
	public void refreshViews()
	{
		IDatabaseDialect dialect = connection.getDialect();
		final String sqlConstantAuthor = dialect.getStringConstant("Author");
		final String sqlTableJoinReviewChangelist = dialect.getNormalizedTableName( "joinreviewchangelist" );
		final String sqlTableComment = dialect.getNormalizedTableName( "comment" );
		final String sqlTableAssignment = dialect.getNormalizedTableName( "assignment" );
		
		// Dropdown views for the three admin field groups are refreshed before the metadata views
		// that follow.
		refreshDropdownView( "AdminDefectFields", "defect_custom_dropdowns" );
		refreshDropdownView( "AdminReviewFields", "review_custom_dropdowns" );
		refreshDropdownView( "AdminReviewParticipantFields", "participant_custom_dropdowns" );
		
		refreshViewMetaDataWithCompat( "defectcustom", dialect.getNormalizedTableName("defect"),
			dialect.getNormalizedTableNameForFields("defect"), new String[] { "AdminDefectFields" }, true );
		refreshViewMetaDataWithCompat( "reviewcustom", dialect.getNormalizedTableName("review"),
			dialect.getNormalizedTableNameForFields("review"), new String[] { "AdminReviewFields" }, true );
		refreshViewMetaDataWithCompat( "userprefs", dialect.getNormalizedTableName("user"),
			dialect.getNormalizedTableNameForFields("user"), new String[] { "SystemUserPrefs" }, true );
		
		// One participant value view per metadata type: selection, single-line string and
		// multi-line string.
		refreshParticipantValuesView( "participant_select_values", MetaDataDescription.Type.SELECTION );
		refreshParticipantValuesView( "participant_singleline_values", MetaDataDescription.Type.STRING );
		refreshParticipantValuesView( "participant_multiline_values", MetaDataDescription.Type.STRINGBIG );
		
		StringBuilder query = new StringBuilder(300);

		// review_activity sums seconds per review, user and role and divides by 3600.0; the
		// decimal literal keeps fractions, e.g. 5400 seconds gives 1.5 person hours.
		query.append("SELECT a.activity_reviewid AS reviewid, a.activity_userid AS userid, s.assignment_roleid AS roleid, ")
				.append(" SUM( a.activity_durationsecs )/3600.0 AS person_hours ");
		query.append(new StringBuilder().append("FROM ").append(sqlTableAssignment)
						 .append(" s LEFT OUTER JOIN activity a ON ( ")
						 .append("a.activity_reviewid = s.assignment_reviewid AND ")
						 .append("a.activity_userid = s.assignment_userid ")
						 .append(")").toString());
		// Activity rows with code F are left out of these sums.
		query.append(" WHERE a.activity_code != ").append(connection.getDialect().getStringConstant("F"));
		query.append(" GROUP BY a.activity_reviewid, s.assignment_roleid, a.activity_userid");
		recreateView("review_activity", query.toString());
		// The activity codes come from Activity's char constants rendered as dialect string
		// literals for the CASE branches below.
		final String reviewer_active = dialect.getStringConstant( Activity.CODE_REVIEW.charValue() );
		final String reviewer_passive = dialect.getStringConstant( Activity.CODE_PASSIVE.charValue() );
		final String author_activity = dialect.getStringConstant( Activity.CODE_AUTHOR.charValue() );
		final String author_fixing = dialect.getStringConstant( Activity.CODE_FIXING.charValue() );
		
		StringBuilder query1 = new StringBuilder(300);
		// Each CASE adds the duration only for rows with a matching code and 0 otherwise;
		// reviewer_hours counts both active and passive codes, so it equals active_reviewer_hours
		// plus passive_reviewer_hours. last_activity_date is the latest start plus its duration,
		// computed by the dialect.
		Strings.build(query1, new Object[]{
				"SELECT a.activity_reviewid AS review_id ",
				", SUM( a.activity_durationsecs )/3600.0 AS total_person_hours ",
				", MIN( a.activity_startdate ) AS first_activity_date ",
				", MAX(", dialect.getSqlAddSeconds( "a.activity_startdate", "a.activity_durationsecs" ), ") AS last_activity_date ",
				", SUM( CASE a.activity_code", " WHEN ", author_activity, " THEN a.activity_durationsecs", " ELSE 0 END )/3600.0 AS author_hours ",
				", SUM( CASE a.activity_code", " WHEN ", author_fixing, " THEN a.activity_durationsecs", " ELSE 0 END )/3600.0 AS author_rework_hours ",
				", SUM( CASE a.activity_code", " WHEN ", reviewer_active, " THEN a.activity_durationsecs",
						" WHEN ", reviewer_passive, " THEN a.activity_durationsecs", " ELSE 0 END )/3600.0 AS reviewer_hours ",
				", SUM( CASE a.activity_code", " WHEN ", reviewer_active, " THEN a.activity_durationsecs", " ELSE 0 END )/3600.0 AS active_reviewer_hours ",
				", SUM( CASE a.activity_code", " WHEN ", reviewer_passive, " THEN a.activity_durationsecs", " ELSE 0 END )/3600.0 AS passive_reviewer_hours "
		});
		query1.append("FROM activity a ");
		query1.append("GROUP BY a.activity_reviewid ");
		recreateView( "review_activity_summary", query1.toString() );

		StringBuilder query2 = new StringBuilder(300);
		// The metrics flag is 1 for comment types in the metrics IN list; the author and reviewer
		// expressions multiply it by role flags with swapped 1 and 0 outputs, so a counted comment
		// lands in exactly one of them when its role compares either way.
		final String sqlMetricsComment = dialect.getSqlConditionalFunction(
				"c.comment_type IN " + getInClauseForCommentsCountingForMetrics(dialect) , "1", "0" );
		final String sqlAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction(
				"role.role_systemname", sqlConstantAuthor, "1", "0" );
		final String sqlNonAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction(
				"role.role_systemname", sqlConstantAuthor, "0", "1" );
		query2.append("SELECT r.review_id AS review_id ")
				.append(", SUM( " + sqlMetricsComment + " ) AS total_comments ")
				.append(", SUM( " + sqlAuthorComment + " ) AS author_comments ")
				.append(", SUM( " + sqlNonAuthorComment + " ) AS reviewer_comments " );
		// Left outer joins keep reviews with no comments, giving them a row in the summary.
		query2.append("FROM review r LEFT OUTER JOIN " + sqlTableComment + " c ON ( r.review_id = c.comment_reviewid ) " +
					  "LEFT OUTER JOIN assignment a ON ( c.comment_userid = a.assignment_userid " +
					  "AND c.comment_reviewid = a.assignment_reviewid ) " +
					  "LEFT OUTER JOIN role ON ( a.assignment_roleid = role.role_id ) ");
		query2.append("GROUP BY r.review_id" );
		recreateView( "review_comment_summary", query2.toString() );

		StringBuilder query3 = new StringBuilder(300);
		// COUNT on defect_id skips the nulls produced by the outer join, so a review without
		// defects gets 0.
		query3.append("SELECT r.review_id AS review_id ")
				.append(", COUNT( d.defect_id ) AS total_defects ");
		query3.append("FROM review r LEFT OUTER JOIN defect d ON ( r.review_id = d.defect_reviewid ) ");
		query3.append("GROUP BY r.review_id" );
		recreateView( "review_defect_summary", query3.toString() );
		
		StringBuilder query4 = new StringBuilder(300);
		// Lists each version reachable from a review through the review-changelist join table, one
		// row per review and version.
		query4.append("SELECT r.review_id AS review_id, v.version_id ");
		query4.append("FROM review r, " + sqlTableJoinReviewChangelist + " jrc, version v ");
		query4.append("WHERE r.review_id = jrc." + sqlTableJoinReviewChangelist + "_reviewid ")
				.append("AND v.version_changelistid = jrc." + sqlTableJoinReviewChangelist + "_changelistid");
		recreateView( "review_version_list", query4.toString() );
		
		final String u = dialect.getStringConstant( "U" );
		// Lines are counted as uncontrolled only when the version's change type is U; other change
		// types contribute 0.
		final String uncontrolledLines = dialect.getSqlConditionalFunction(
				"v.version_changetype", u, "fm.filemetrics_lines", dialect.getIntegerConstant( 0 ) );
		StringBuilder query5 = new StringBuilder(300);
		// Reads the review_version_list view created just above, so that view must be recreated
		// first; loc_reviewed is added plus modified plus removed, e.g. 10 + 5 + 2 = 17.
		query5.append("SELECT rv.review_id AS review_id ")
				.append(", COUNT( rv.version_id ) AS total_versions")
				.append(", SUM( fm.filemetrics_lines ) AS total_loc")
				.append(", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed")
				.append(", SUM( fm.filemetrics_linesadded ) AS loc_added")
				.append(", SUM( fm.filemetrics_linesmodified ) AS loc_modified")
				.append(", SUM( fm.filemetrics_linesremoved ) AS loc_removed ")
				.append(", SUM( " + uncontrolledLines + " ) AS loc_uncontrolled ");
		query5.append("FROM review_version_list rv, filemetrics fm, version v ");
		query5.append("WHERE rv.version_id = fm.filemetrics_versionid AND rv.version_id = v.version_id ");
		query5.append("GROUP BY rv.review_id ");
		recreateView( "review_version_summary", query5.toString() );
		
		final String sqlKLOC = "(v.loc_reviewed/1000.0)";
		// Each ratio returns 0 when its divisor is 0, which avoids division by zero; 17 lines over
		// 2 reviewer hours gives 0.017 / 2 = 0.0085 kloc per hour.
		final String sqlKlocPerHour = dialect.getSqlConditionalFunction(
				"a.reviewer_hours", "0", "0", "(v.loc_reviewed/1000.0) / a.reviewer_hours" );
		final String sqlDefectsPerHour = dialect.getSqlConditionalFunction(
				"a.reviewer_hours", "0", "0", "d.total_defects / a.reviewer_hours" );
		final String sqlDefectsPerKloc = dialect.getSqlConditionalFunction(
				sqlKLOC, "0", "0", "d.total_defects / (v.loc_reviewed/1000.0)" );
		StringBuilder query6 = new StringBuilder(300);
		query6.append("SELECT a.review_id ")
				.append(", " + sqlKlocPerHour + " AS kloc_per_hour ")
				.append(", " + sqlDefectsPerHour + " AS defects_per_hour ")
				.append(", " + sqlDefectsPerKloc + " AS defects_per_kloc ")
				.append(", d.total_defects AS total_defects ")
				.append(", a.reviewer_hours AS reviewer_hours ")
				.append(", v.loc_reviewed AS loc_reviewed ")
				.append(", v.total_versions ");
		// Inner joins over three summary views, so a review missing from any one of them has no
		// row here.
		query6.append("FROM review_activity_summary a, review_version_summary v, review_defect_summary d ");
		query6.append("WHERE a.review_id = v.review_id AND a.review_id = d.review_id ");
		recreateView( "review_metrics_summary", query6.toString() );
		
		StringBuilder query7 = new StringBuilder(300);
		query7.append("SELECT v.version_filepath AS file_path ")
				.append(", COUNT( d.defect_id ) AS num_defects")
				.append(", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed ");
		// Inner joins on defect, so only file paths whose versions have at least one defect
		// appear.
		query7.append("FROM version v, filemetrics fm, defect d ");
		query7.append("WHERE v.version_id = fm.filemetrics_versionid ")
				.append("AND v.version_id = d.defect_versionid ")
				.append("GROUP BY v.version_filepath ");
		recreateView( "defects_by_path", query7.toString());
		
		// The following views only rename columns of single tables to plain names like id, name
		// and review_id.
		String query8 = "SELECT role_id AS id, "
				+ "role_displayname AS name, "
				+ "role_template AS template FROM role";
		recreateView("role_view", query8);
		
		// DialectTable resolves User's logical column names for this dialect, and the table object
		// itself is concatenated into the FROM clause.
		DialectTable user = new DialectTable(dialect, User.class);
		String query9 = "SELECT " + user.get("id") + " AS id, " +
				user.get("name") + " AS name, "
				+ user.get("login") + " AS login, "
				+ user.get("email") + " AS email"
				+ " FROM " + user;
		recreateView("user_view", query9);
		
		String query10 = "SELECT assignment_userid AS user_id, "
				+ "assignment_roleid AS role_id, "
				+ "assignment_reviewid AS review_id FROM "
				+ "assignment";
		recreateView("assignment_view", query10);
		
		String query11 = "SELECT review_id AS id, "
				+ "review_title AS title, "
				+ "review_phaseid AS phase_id, "
				+ "review_creationdate AS creation_date, "
				+ "review_creatorid AS creator_id FROM "
				+ "review";
		recreateView("review_view", query11);
		
		String query12 = "SELECT defect_id AS id, "
				+ "defect_reviewid AS review_id, "
				+ "defect_text AS text, "
				+ "defect_state AS state, "
				+ "defect_userid AS user_id, "
				+ "defect_createdon AS created_on FROM "
				+ "defect";
		recreateView("defect_view", query12);
		
		// The phase, defect state, assignment state and review signature views are refreshed last.
		refreshPhaseView();
		refreshDefectStateView();
		refreshAssignmentStateView();
		refreshReviewSignaturesView();
	}
	
	protected void refreshPhaseView()
	{
		IDatabaseDialect dialect = connection.getDialect();
		List<String> rows = Lists.newArrayListWithCapacity( 30 );
		// Each id in Phase.PHASE_IDS_FOR_VIEW produces one table-less SELECT of constants, with
		// the id as phase_id and empty strings for the three help columns.
		for ( int dbCode : Phase.PHASE_IDS_FOR_VIEW )
		{
			StringBuilder query = new StringBuilder(300);
			Phase phase = Phase.fromDbCode( dbCode );
			// An id without a matching Phase still gets a row, titled Unused.
			String title = ( phase == null ) ? "Unused" : phase.getName();
			query
				.append("SELECT ")
					 .append(dialect.getIntegerConstant( dbCode ))
					 .append(" phase_id, ")
					 .append(dialect.getStringConstant("")).append(" phase_help1, ")
					 .append(dialect.getStringConstant("")).append(" phase_help2, ")
					 .append(dialect.getStringConstant("")).append(" phase_help3, ")
					 .append(dialect.getStringConstant(title)).append(" phase_title");
			
			// The dialect wraps the constant SELECT, since table-less SELECT syntax differs
			// between database platforms.
			rows.add( dialect.getSqlSelectWithoutTables(query.toString() ) );
		}
		// one constant row per phase, combined into a single view
		final String query = Joiner.on( " UNION ").join( rows );
		// UNION also removes duplicate rows, so two ids giving identical constants would collapse
		// into one row.
		recreateView("phase", query );
	}
}
