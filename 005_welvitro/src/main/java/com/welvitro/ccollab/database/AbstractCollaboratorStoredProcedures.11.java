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
 * Base for the Collaborator stored procedures; the schema upgrade steps run their SQL through the
 * shared connection and its dialect.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    protected DatabaseConnection connection;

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
        String metadatavalueintegerFields = hsqlDialect.getNormalizedTableName("metadatavalueinteger");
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
                Object[] orgLabels = (Object[])SmartBearUtils.getFirstObject(QueryResultStreamUtils.resultsToList(executeQuery(connection.getConnection(), 1, selectAllOrgTitlesAndDescriptions)));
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
}
