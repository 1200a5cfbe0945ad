package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import java.util.Date;
import java.util.List;

/**
 * Builds dialect-specific SQL by hand for group ancestry, archiving and row statistics. The text
 * searches and other lookups are forwarded unchanged to storedProcsByQueryInterface.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	protected DatabaseConnection connection;

	QueryCollaboratorStoredProcedures storedProcsByQueryInterface;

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

		StringBuilder query = new StringBuilder( 4096 );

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
		query.append( "   INNER JOIN " + jrcTable + " j ON vp.version_changelistid = j." + jrcTable + "_changelistid\n" );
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

		String sql = query.toString();
		return sql;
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
}
