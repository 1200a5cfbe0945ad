/*
 * Migrates the database from version 527 to 528 by turning enterprise organizations, kept as
 * select items of a metadata field in the ReviewEnterpriseCategory category, into rows of the
 * group tables. The single method first builds every SQL string through the connection's dialect,
 * so table names, column names and constants follow that vendor's rules. It then reads the
 * organizations and the organization each review points at, and when any exist it fills three
 * System label fields from the organization field's title and description. A depth-first walk over
 * a tree built from the '|'-separated organization titles inserts one group per node, with its
 * parent links and ancestry rows. Reviews are then repointed to the new groups, and the old
 * metadata rows are deleted last, all under one SQLException handler.
 */
package com.welvitro.ccollab.database;

import com.welvitro.collections.PathTree;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements Collaborator stored procedures independent of database vendor.
 */

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	/**
	 * Used by the upgrade method for the dialect and for every statement; it must be set before
	 * that method runs, since the method dereferences it on its first line.
	 */
	protected DatabaseConnection connection;

	/**
	 * Runs the whole data migration in one pass; later steps read ids produced by earlier ones, so
	 * the order of statements matters. Any SQLException stops the method at that point and is
	 * rethrown wrapped, and the method issues no rollback of statements already run.
	 */
	@Override
	public void upgradeDatabaseVersion527ToVersion528() {
		// Every name and literal below goes through the dialect; the ForFields table name serves
		// only as the key for normalizing column names, while the plain table name is the one
		// written into the SQL.
		IDatabaseDialect dialect = connection.getDialect();
		// metadatadescription table
		String mdd = dialect.getNormalizedTableName("metadatadescription");
		String mddForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		String mddId = dialect.getNormalizedFieldName(mddForFields, "id");
		String mddTitle = dialect.getNormalizedFieldName(mddForFields, "title");
		String mddDescription = dialect.getNormalizedFieldName(mddForFields, "description");
		String mddType = dialect.getNormalizedFieldName(mddForFields, "type");
		String mddCategory = dialect.getNormalizedFieldName(mddForFields, "category");
		String mddSeq = dialect.getNormalizedFieldName(mddForFields, "seq");
		String mddMin = dialect.getNormalizedFieldName(mddForFields, "min");
		String mddMax = dialect.getNormalizedFieldName(mddForFields, "max");
		String mddValidator = dialect.getNormalizedFieldName(mddForFields, "validator");
		String mddTargetType = dialect.getNormalizedFieldName(mddForFields, "targetType");
		// metadataselectitem table
		String mdsi = dialect.getNormalizedTableName("metadataselectitem");
		String mdsiForFields = dialect.getNormalizedTableNameForFields("metadataselectitem");
		String mdsiId = dialect.getNormalizedFieldName(mdsiForFields, "id");
		String mdsiEnabled = dialect.getNormalizedFieldName(mdsiForFields, "enabled");
		String mdsiTitle = dialect.getNormalizedFieldName(mdsiForFields, "title");
		String mdsiFieldId = dialect.getNormalizedFieldName(mdsiForFields, "fieldid");
		// metadatavalueinteger table
		String mdvi = dialect.getNormalizedTableName("metadatavalueinteger");
		String mdviForFields = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
		String mdviId = dialect.getNormalizedFieldName(mdviForFields, "id");
		String mdviTargetId = dialect.getNormalizedFieldName(mdviForFields, "targetid");
		String mdviValue = dialect.getNormalizedFieldName(mdviForFields, "value");
		String mdviFieldId = dialect.getNormalizedFieldName(mdviForFields, "fieldid");
		// metadatavaluestring table
		String mdvs = dialect.getNormalizedTableName("metadatavaluestring");
		String mdvsForFields = dialect.getNormalizedTableNameForFields("metadatavaluestring");
		String mdvsId = dialect.getNormalizedFieldName(mdvsForFields, "id");
		String mdvsValue = dialect.getNormalizedFieldName(mdvsForFields, "value");
		String mdvsFieldId = dialect.getNormalizedFieldName(mdvsForFields, "fieldid");
		String mdvsTargetId = dialect.getNormalizedFieldName(mdvsForFields, "targetid");
		// review table
		String review = dialect.getNormalizedTableName("review");
		String reviewForFields = dialect.getNormalizedTableNameForFields("review");
		String reviewId = dialect.getNormalizedFieldName(reviewForFields, "id");
		String reviewGroupId = dialect.getNormalizedFieldName(reviewForFields, "groupId");
		// groupdescription table
		String group = dialect.getNormalizedTableName("groupdescription");
		String groupForFields = dialect.getNormalizedTableNameForFields("groupdescription");
		String groupId = dialect.getNormalizedFieldName(groupForFields, "id");
		String groupGuid = dialect.getNormalizedFieldName(groupForFields, "guid");
		String groupType = dialect.getNormalizedFieldName(groupForFields, "type");
		String groupTitle = dialect.getNormalizedFieldName(groupForFields, "title");
		String groupDescription = dialect.getNormalizedFieldName(groupForFields, "description");
		String groupReportingOnly = dialect.getNormalizedFieldName(groupForFields, "reportingOnly");
		// groupgroups table
		String groupGroups = dialect.getNormalizedTableName("groupgroups");
		String groupGroupsForFields = dialect.getNormalizedTableNameForFields("groupgroups");
		String groupGroupsId = dialect.getNormalizedFieldName(groupGroupsForFields, "id");
		String groupGroupsParentId = dialect.getNormalizedFieldName(groupGroupsForFields, "parentid");
		String groupGroupsChildId = dialect.getNormalizedFieldName(groupGroupsForFields, "childid");
		// groupancestry table
		String groupAncestry = dialect.getNormalizedTableName("groupancestry");
		String groupAncestryForFields = dialect.getNormalizedTableNameForFields("groupancestry");
		String groupAncestryId = dialect.getNormalizedFieldName(groupAncestryForFields, "id");
		String groupAncestryAncestorId = dialect.getNormalizedFieldName(groupAncestryForFields, "ancestorid");
		String groupAncestryDescendantId = dialect.getNormalizedFieldName(groupAncestryForFields, "descendantid");
		// let's compose the sql-s
		String selectEntOrgTitleAndDescription = "SELECT " + mddTitle + ',' + mddDescription + " FROM " + mdd + " WHERE " + dialect.getStringComparisonExpression(mddCategory, "=",
				dialect.getStringConstant("ReviewEnterpriseCategory"));
		// Finds the ids of up to three System fields holding the group singular label, plural
		// label and selection prompt; any title not found here is created further down.
		String selectGroupLabelsAndPromptFields = new StringBuilder().append("SELECT ").append(mddTitle).append(',').append(mddId).append(" FROM ").append(mdd).append(" WHERE ")
				.append(dialect.getStringComparisonExpression(mddCategory, "=", dialect.getStringConstant("System"))).append(" AND ").append('(')
				.append(dialect.getStringComparisonExpression(mddTitle, "=", dialect.getStringConstant("group-label-singular"))).append(" OR ")
				.append(dialect.getStringComparisonExpression(mddTitle, "=", dialect.getStringConstant("groups-label-plural"))).append(" OR ")
				.append(dialect.getStringComparisonExpression(mddTitle, "=", dialect.getStringConstant("select-group-prompt"))).append(')').toString();
		// Joins each of those System fields to its existing string value and yields value id and
		// field title, so a label with a value is updated rather than given a second one.
		String selectGroupLabelsAndPromptValues = new StringBuilder().append("SELECT ").append("mdvs.").append(mdvsId).append(',').append("mdd.").append(mddTitle).append(" FROM ")
				.append(mdd).append(" mdd,").append(mdvs).append(" mdvs").append(" WHERE ")
				.append(dialect.getStringComparisonExpression("mdd." + mddCategory, "=", dialect.getStringConstant("System"))).append(" AND ").append("mdvs.").append(mdvsFieldId)
				.append(" = mdd.").append(mddId).append(" AND ").append('(')
				.append(dialect.getStringComparisonExpression("mdd." + mddTitle, "=", dialect.getStringConstant("group-label-singular"))).append(" OR ")
				.append(dialect.getStringComparisonExpression("mdd." + mddTitle, "=", dialect.getStringConstant("groups-label-plural"))).append(" OR ")
				.append(dialect.getStringComparisonExpression("mdd." + mddTitle, "=", dialect.getStringConstant("select-group-prompt"))).append(')').toString();
		// Lists every select item of the organization field with its enabled flag and title; the
		// title is later split on '|' into nesting levels.
		String selectEntOrgs = new StringBuilder().append("SELECT").append(" mdsi.").append(mdsiId).append(',').append(" mdsi.").append(mdsiEnabled).append(',').append(" mdsi.")
				.append(mdsiTitle).append(" FROM ").append(mdsi).append(" mdsi,").append(mdd).append(" mdd").append(" WHERE ").append("mdsi.").append(mdsiFieldId).append(" = mdd.")
				.append(mddId).append(" AND ").append(dialect.getStringComparisonExpression("mdd." + mddCategory, "=", dialect.getStringConstant("ReviewEnterpriseCategory"))).toString();
		// Pairs each target id whose integer value points at an organization select item with that
		// item's id; these target ids are used as review ids when review.groupId is set later.
		String selectReviewEntOrgs = new StringBuilder().append("SELECT ").append("mdvi.").append(mdviTargetId).append(',').append("mdsi.").append(mdsiId).append(" FROM ")
				.append(mdvi).append(" mdvi,").append(mdsi).append(" mdsi,").append(mdd).append(" mdd").append(" WHERE ").append("mdvi.").append(mdviValue).append(" = mdsi.").append(mdsiId)
				.append(" AND ").append("mdvi.").append(mdviFieldId).append(" = mdd.").append(mddId).append(" AND ").append("mdsi.").append(mdsiFieldId).append(" = mdd.").append(mddId)
				.append(" AND ").append(dialect.getStringComparisonExpression("mdd." + mddCategory, "=", dialect.getStringConstant("ReviewEnterpriseCategory"))).toString();
		// Finds the group of type 'E'; each group mapped to an organization is made a parent of
		// it.
		String selectAllUsersGroup = "SELECT " + groupId + " FROM " + group + " WHERE " + dialect.getStringComparisonExpression(groupType, "=", dialect.getStringConstant('E'));
		// Ids of the organization field's select items, collected for the final cleanup.
		String selectEntOrgMdsi = new StringBuilder().append("SELECT ").append("mdsi.").append(mdsiId).append(" FROM ").append(mdsi).append(" mdsi,").append(mdd).append(" mdd")
				.append(" WHERE ").append("mdsi.").append(mdsiFieldId).append(" = mdd.").append(mddId).append(" AND ")
				.append(dialect.getStringComparisonExpression("mdd." + mddCategory, "=", dialect.getStringConstant("ReviewEnterpriseCategory"))).toString();
		// Joins through the select item and field tables, so it must run before those rows are
		// deleted.
		String selectEntOrgMdvi = new StringBuilder().append("SELECT ").append("mdvi.").append(mdviId).append(" FROM ").append(mdvi).append(" mdvi,").append(mdsi).append(" mdsi,")
				.append(mdd).append(" mdd").append(" WHERE ").append("mdvi.").append(mdviValue).append(" = mdsi.").append(mdsiId).append(" AND ").append("mdvi.").append(mdviFieldId)
				.append(" = mdd.").append(mddId).append(" AND ").append("mdsi.").append(mdsiFieldId).append(" = mdd.").append(mddId).append(" AND ")
				.append(dialect.getStringComparisonExpression("mdd." + mddCategory, "=", dialect.getStringConstant("ReviewEnterpriseCategory"))).toString();
		// Inserts a System field of type 'S' with seq 0, min 1, max 1 and empty description,
		// validator and target type; only {0}, the quoted title, varies per call. Literals are
		// passed through Strings.escapeForSubstitute because the finished pattern is later run
		// through Strings.substitute.
		String insertSystemMddPattern = new StringBuilder().append("INSERT INTO ").append(mdd).append(" (").append(mddCategory).append(',').append(mddTitle).append(',')
				.append(mddDescription).append(',').append(mddType).append(',').append(mddSeq).append(',').append(mddMin).append(',').append(mddMax).append(',').append(mddValidator)
				.append(',').append(mddTargetType).append(')').append(" VALUES ").append('(').append(Strings.escapeForSubstitute(dialect.getStringConstant("System"))).append(',')
				.append("{0}").append(',').append(Strings.escapeForSubstitute(dialect.getStringConstant(""))).append(',')
				.append(Strings.escapeForSubstitute(dialect.getStringConstant('S'))).append(',').append(Strings.escapeForSubstitute(dialect.getIntegerConstant(0))).append(',')
				.append(Strings.escapeForSubstitute(dialect.getIntegerConstant(1))).append(',').append(Strings.escapeForSubstitute(dialect.getIntegerConstant(1))).append(',')
				.append(Strings.escapeForSubstitute(dialect.getStringConstant(""))).append(',').append(Strings.escapeForSubstitute(dialect.getStringConstant(""))).append(')').toString();
		// Inserts a string value with target id 0; {0} is the field id and {1} the quoted text.
		String insertSystemMdvsPattern = new StringBuilder().append("INSERT INTO ").append(mdvs).append(" (").append(mdvsTargetId).append(',').append(mdvsFieldId).append(',')
				.append(mdvsValue).append(')').append(" VALUES ").append('(').append(Strings.escapeForSubstitute(dialect.getIntegerConstant(0))).append(',').append("{0}").append(',')
				.append("{1}").append(')').toString();
		// {0} is the value row id and {1} the new quoted text.
		String updateMdvsPattern = new StringBuilder().append("UPDATE ").append(mdvs).append(" SET ").append(mdvsValue).append("={1}").append(" WHERE ").append(mdvsId).append("={0}")
				.toString();
		// {0} is the review id and {1} the new group id.
		String updateReviewGroupPattern = new StringBuilder().append("UPDATE ").append(review).append(" SET ").append(reviewGroupId).append("={1}").append(" WHERE ").append(reviewId)
				.append("={0}").toString();
		// New groups get type 'A' and an empty description; {0} is a quoted fresh GUID, {1} the
		// quoted title and {2} 'Y' or 'N' for reporting only.
		String insertGroupPattern = new StringBuilder().append("INSERT INTO ").append(group).append(" (").append(groupGuid).append(',').append(groupType).append(',').append(groupTitle)
				.append(',').append(groupDescription).append(',').append(groupReportingOnly).append(')').append(" VALUES ").append('(').append("{0}").append(',')
				.append(Strings.escapeForSubstitute(dialect.getStringConstant('A'))).append(',').append("{1}").append(',')
				.append(Strings.escapeForSubstitute(dialect.getStringConstant(""))).append(',').append("{2}").append(')').toString();
		// {0} is the parent group id and {1} the child group id.
		String insertGroupGroupsPattern = new StringBuilder().append("INSERT INTO ").append(groupGroups).append(" (").append(groupGroupsParentId).append(',').append(groupGroupsChildId)
				.append(')').append(" VALUES ").append('(').append("{0}").append(',').append("{1}").append(')').toString();
		// Makes a group its own ancestor; this row must exist before the closure insert can find
		// the group as either end of a new link.
		String insertGroupAncestrySelfPattern = new StringBuilder().append("INSERT INTO ").append(groupAncestry).append('(').append(groupAncestryAncestorId).append(',')
				.append(groupAncestryDescendantId).append(')').append(" VALUES ({0},{0})").toString();
		// Pairs every ancestor of group {0} with every descendant of group {1}, both read from
		// groupancestry, the self rows included.
		String newAncestry = new StringBuilder("SELECT a.").append(groupAncestryAncestorId).append(", d.").append(groupAncestryDescendantId).append(" FROM ").append(groupAncestry)
				.append(" a INNER JOIN ").append(groupAncestry).append(" d").append(" ON ").append("a.").append(groupAncestryDescendantId).append('=').append("{0}").append(" AND ")
				.append("d.").append(groupAncestryAncestorId).append('=').append("{1}").toString();
		// Adds only the newAncestry pairs not already present, keeping groupancestry a full
		// transitive closure when the link {0} to {1} is added. Example: with rows (P,P), (G,P)
		// and (C,C), linking P to C selects (P,C) and (G,C), and the LEFT OUTER JOIN with the IS
		// NULL test drops any pair that already exists.
		String insertGroupAncestryPattern = new StringBuilder("INSERT INTO ").append(groupAncestry).append('(').append(groupAncestryAncestorId).append(',')
				.append(groupAncestryDescendantId).append(')').append(" SELECT newAncestry.").append(groupAncestryAncestorId).append(", newAncestry.").append(groupAncestryDescendantId)
				.append(" FROM (").append(newAncestry).append(") newAncestry LEFT OUTER JOIN ").append(groupAncestry).append(" existing").append(" ON ").append("newAncestry.")
				.append(groupAncestryAncestorId).append("=existing.").append(groupAncestryAncestorId).append(" AND ").append("newAncestry.").append(groupAncestryDescendantId)
				.append("=existing.").append(groupAncestryDescendantId).append(" WHERE ").append("existing.").append(groupAncestryAncestorId).append(" IS NULL").toString();
		// Removes the organization field definitions themselves, after the rows that refer to
		// them.
		String deleteEntOrgMdd = "DELETE FROM " + mdd + " WHERE " + dialect.getStringComparisonExpression(mddCategory, "=", dialect.getStringConstant("ReviewEnterpriseCategory"));
		// The id list is handed to updateOrDeleteRowsByIds together with this pattern at cleanup.
		String deleteMdsiPattern = "DELETE FROM " + mdsi + " WHERE " + mdsiId + " IN ( {0} )";
		String deleteMdviPattern = "DELETE FROM " + mdvi + " WHERE " + mdviId + " IN ( {0} )";
		// now let's execute them
		try {
			// Title by select item id for every organization, enabled or not.
			Map<Integer, String> entOrgById = new HashMap<Integer, String>();
			Set<Integer> enabledEntOrgIds = new HashSet<Integer>();

			for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 10000, selectEntOrgs))) {
				int id = ((Number) row[0]).intValue();
				entOrgById.put(id, (String) row[2]); // 2 = mdsi.title
				// Any enabled value other than exactly "Y", null included, leaves the organization
				// disabled, which later makes its group reporting only.
				if ("Y".equals(row[1])) { // 1 = mdsi.enabled
					enabledEntOrgIds.add(id);
				}
			}

			// Review id to organization id; a review matched by several rows keeps the last one
			// read.
			Map<Integer, Integer> entOrgIdByReviewId = new HashMap<Integer, Integer>();
			for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 100000, selectReviewEntOrgs))) {
				entOrgIdByReviewId.put(((Number) row[0]).intValue(), ((Number) row[1]).intValue());
			}

			// When no organization is enabled and none is referenced by a review, the tree below
			// stays empty and the label fields are left as they are.
			if (!entOrgIdByReviewId.isEmpty() || !enabledEntOrgIds.isEmpty()) {
				Map<String, Integer> fieldIdByTitle = new HashMap<String, Integer>();
				for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 3, selectGroupLabelsAndPromptFields))) {
					fieldIdByTitle.put((String) row[0], ((Number) row[1]).intValue()); // 0 = title, 1 = id        
				}

				// Creates any of the three System fields still missing and stores the value
				// executeInsertStatement returns, so fieldIdByTitle has all three titles after
				// this loop.
				for (String groupCustomLabel : new String[] { "group-label-singular", "groups-label-plural", "select-group-prompt" }) {
					if (!fieldIdByTitle.containsKey(groupCustomLabel)) {
						fieldIdByTitle.put(groupCustomLabel, connection.executeInsertStatement(mdd, mddId, Strings.substitute(insertSystemMddPattern,
								dialect.getStringConstant(groupCustomLabel)), false));
					}
				}

				Map<String, Integer> valueIdByTitle = new HashMap<String, Integer>();
				// Value ids keyed by field title, so each label that already has a value is
				// updated in place below.
				for (Object[] row : QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 3, selectGroupLabelsAndPromptValues))) {
					// 0 = mdvs.id, 1 = mdd.title        
					valueIdByTitle.put((String) row[1], ((Number) row[0]).intValue());
				}

				// First row of the organization field's title and description; row is null when no
				// such field exists.
				Object[] row = (Object[]) (SmartBearUtils.getFirstObject(QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 1, selectEntOrgTitleAndDescription))));
				// A null or empty title or description falls back to "Organization".
				String entOrgTitle = StringUtils.defaultIfEmpty((String) (row == null ? null : row[0]), "Organization");
				String entOrgDesc = StringUtils.defaultIfEmpty((String) (row == null ? null : row[1]), "Organization");

				// Each label is updated when a value row exists and otherwise inserted against the
				// field id from fieldIdByTitle. The plural label is the title plus "s", so
				// "Department" becomes "Departments", and the prompt gets the description.
				if (valueIdByTitle.containsKey("group-label-singular")) {
					executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateMdvsPattern, dialect.getIntegerConstant(valueIdByTitle.get("group-label-singular")),
							dialect.getStringConstant(entOrgTitle)));
				} else {
					connection.executeInsertStatement(mdd, mddId, Strings.substitute(insertSystemMdvsPattern, dialect.getIntegerConstant(fieldIdByTitle.get("group-label-singular")),
							dialect.getStringConstant(entOrgTitle)), false);
				}

				if (valueIdByTitle.containsKey("groups-label-plural")) {
					executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateMdvsPattern, dialect.getIntegerConstant(valueIdByTitle.get("groups-label-plural")),
							dialect.getStringConstant(entOrgTitle + "s")));
				} else {
					connection.executeInsertStatement(mdd, mddId, Strings.substitute(insertSystemMdvsPattern, dialect.getIntegerConstant(fieldIdByTitle.get("groups-label-plural")),
							dialect.getStringConstant(entOrgTitle + "s")), false);
				}

				if (valueIdByTitle.containsKey("select-group-prompt")) {
					executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateMdvsPattern, dialect.getIntegerConstant(valueIdByTitle.get("select-group-prompt")),
							dialect.getStringConstant(entOrgDesc)));
				} else {
					connection.executeInsertStatement(mdd, mddId, Strings.substitute(insertSystemMdvsPattern, dialect.getIntegerConstant(fieldIdByTitle.get("select-group-prompt")),
							dialect.getStringConstant(entOrgDesc)), false);
				}
			}

			// compose the enterprise organization ID tree so that it'd be traversable in order of nesting
			PathTree<Integer> entOrgIdsTree = new PathTree<Integer>(null);

			// Enabled organizations enter the tree even when no review uses them; addPath splits
			// the title from entOrgById on '|' into levels.
			for (Integer id : enabledEntOrgIds) {
				entOrgIdsTree.addPath(entOrgById.get(id), id, "|");
			}

			// Organizations referenced by reviews enter too, disabled ones included; one both
			// enabled and referenced is added twice with the same title and id.
			for (Integer id : entOrgIdByReviewId.values()) {
				entOrgIdsTree.addPath(entOrgById.get(id), id, "|");
			}

			// Id of the type 'E' group, read once and linked under each mapped group below.
			Integer allUsersGroupId = ((Number) executeQueryScalar(connection.getConnection(), selectAllUsersGroup, -1)).intValue();
			Map<Integer, Integer> groupIdByEntOrgId = new HashMap<Integer, Integer>();
			// Ids of the groups on the path from the top level down to the node being migrated;
			// the top is the current parent.
			Stack<Integer> parentGroupIds = new Stack<Integer>();
			// For each group on that path, how many of its children are still waiting on the work
			// stack.
			Map<Integer, Integer> remainingChildrenByGroupId = new HashMap<Integer, Integer>();
			Stack<Map.Entry<String, PathTree<Integer>>> stack = new Stack<Map.Entry<String, PathTree<Integer>>>();
			// Seeded with the top-level nodes; a node's children are pushed right after it is
			// inserted, so every descendant of a node is popped before any of its siblings.
			stack.addAll(entOrgIdsTree.getChildren(PathTree.ChildrenStyle.TREE, '|').entrySet());

			// now let's migrate the enterprise organizations into groups
			while (!stack.isEmpty()) {
				Map.Entry<String, PathTree<Integer>> entry = stack.pop();
				// This path level, trimmed of surrounding whitespace, becomes the group title.
				String title = StringUtils.trim(entry.getKey());
				PathTree<Integer> node = entry.getValue();
				// Top-level nodes get no parent because parentGroupIds is empty while they are
				// popped.
				Integer parentId = parentGroupIds.isEmpty() ? null : parentGroupIds.peek();
				// A group is reporting only when its node carries no organization id or its
				// organization is disabled.
				boolean reportingOnly = false;

				if (node.isEmpty()) { // if the node has had no corresponding enterprise organization 
					reportingOnly = true;
				} else if (!enabledEntOrgIds.contains(node.getValue())) { // if the enterprise organization has been disabled
					reportingOnly = true;
				}

				// Inserts the group and keeps the returned id for every relation added below.
				Integer id = connection.executeInsertStatement(group, groupId, Strings.substitute(insertGroupPattern, dialect.getStringConstant(Hashing.getGuid()),
						dialect.getStringConstant(title), dialect.getStringConstant(reportingOnly ? 'Y' : 'N')), false);

				if (!node.isEmpty()) { // if the node has had no corresponding enterprise organization then it is not mapped to any groups 
					groupIdByEntOrgId.put(node.getValue(), id);
				}

				// add self relation to groups
				connection.executeInsertStatement(groupAncestry, groupAncestryId, Strings.substitute(insertGroupAncestrySelfPattern, dialect.getIntegerConstant(id)), false);

				if (!node.isEmpty()) { // only the group mapped to an enterprise organization becomes a parent of the All Users group
					connection.executeInsertStatement(groupGroups, groupGroupsId, Strings.substitute(insertGroupGroupsPattern, dialect.getIntegerConstant(id),
							dialect.getIntegerConstant(allUsersGroupId)), false);
					// Runs after the self row, so the closure query finds this group as its own
					// ancestor and places it above the 'E' group and that group's descendants.
					connection.executeInsertStatement(groupAncestry, groupAncestryId, Strings.substitute(insertGroupAncestryPattern, dialect.getIntegerConstant(id),
							dialect.getIntegerConstant(allUsersGroupId)), false);
				}

				// The parent link comes after the 'E' link, so the closure insert also copies the
				// parent's ancestors onto the 'E' group and its descendants.
				if (parentId != null) { // add parent-child and ancestry relation(s) to its parent
					connection.executeInsertStatement(groupGroups, groupGroupsId, Strings.substitute(insertGroupGroupsPattern, dialect.getIntegerConstant(parentId),
							dialect.getIntegerConstant(id)), false);
					connection.executeInsertStatement(groupAncestry, groupAncestryId, Strings.substitute(insertGroupAncestryPattern, dialect.getIntegerConstant(parentId),
							dialect.getIntegerConstant(id)), false);
					// The count was stored when the parent was pushed, so it is present here and
					// drops by one per migrated child.
					remainingChildrenByGroupId.put(parentId, remainingChildrenByGroupId.get(parentId) - 1);
				}

				// A branch becomes the parent for the children just pushed, which are popped next.
				if (node.isBranch()) {
					Set<Map.Entry<String, PathTree<Integer>>> children = node.getChildren(PathTree.ChildrenStyle.TREE, '|').entrySet();
					stack.addAll(children);
					parentGroupIds.push(id); // the current end of the group path

					// store the number of children so that the first node on the end of the group path could be popped 
					remainingChildrenByGroupId.put(id, children.size());
				} else {
					// unwind every end of the group path whose children have all been migrated
					while (!parentGroupIds.isEmpty() && remainingChildrenByGroupId.get(parentGroupIds.peek()) == 0) {
						// Example for the single title "A|B|D": A is pushed with 1 child and B
						// with 1; migrating B brings A's count to 0, migrating leaf D brings B's
						// count to 0, so B and then A are popped and the next top-level node
						// starts with no parent.
						parentGroupIds.pop();
					}
				}
			}

			// map review groupIds to the mapped group IDs accordingly
			for (Map.Entry<Integer, Integer> entry : entOrgIdByReviewId.entrySet()) {
				// Sets each review's groupId to the group created for its organization, looked up
				// in groupIdByEntOrgId.
				executeQueryIgnoreResult(connection.getConnection(), Strings.substitute(updateReviewGroupPattern, dialect.getIntegerConstant(entry.getKey()),
						dialect.getIntegerConstant(groupIdByEntOrgId.get(entry.getValue()))));
			}

			// do the cleanup only if all of the above succeeded
			updateOrDeleteRowsByIds(deleteMdviPattern, QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 100000, selectEntOrgMdvi)));
			// Values go before select items and select items before the field rows, because the
			// select for each set of ids joins through the rows deleted after it.
			updateOrDeleteRowsByIds(deleteMdsiPattern, QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 10000, selectEntOrgMdsi)));
			executeQueryIgnoreResult(connection.getConnection(), deleteEntOrgMdd);
		} catch (SQLException e) {
			// Wraps any SQL failure with its cause; statements already run are not rolled back
			// here.
			throw new CollaboratorDatabaseException("Error upgrading database", e);
		}
	}
}
