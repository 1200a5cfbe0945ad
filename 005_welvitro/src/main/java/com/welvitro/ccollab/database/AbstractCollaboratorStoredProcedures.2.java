package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.UtcDateUtils;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Builds SQL text through the connection's dialect for review, assignment, user and metadata
 * queries. It runs that text with executeQuery, executeQueryScalar and executeQueryIgnoreResult. A
 * few lookups are passed straight to storedProcsByQueryInterface.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {

  // ==================================================================================================================
  // Fields.
  // ==================================================================================================================

  /** Database connection, also the source of the dialect. */
  protected DatabaseConnection connection;

  /** Query interface implementation. */
  QueryCollaboratorStoredProcedures storedProcsByQueryInterface;

  @Override
  public IQueryResultStream queryAssignmentsRecent(int maxReturnValues, int creatorId, ReviewTemplate template,
                                                   GroupDescription group) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableAssignment = dialect.getNormalizedTableName("assignment");
    String tableUser = dialect.getNormalizedTableName("user");

    // The cutoff is computed in long. 60*24*60*60 = 5,184,000 still fits an int, and *1000L gives
    // 5,184,000,000 ms, which is past the int range.
    String selectMax = dialect.getSqlMaxFunction("r.review_creationdate");
    // Only reviews created within the last 60 days.
    Date cutoffTime = UtcDateUtils.UTC(System.currentTimeMillis() - (60 * 24 * 60 * 60 * 1000L));

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT DISTINCT a.assignment_roleid, a.assignment_userid, " + selectMax + " lastdate ");
    query.append("FROM " + tableAssignment + " a, " + tableReview + " r, " + tableUser + " u ");
    // Every condition below ends with " AND" except the final user_active test. An optional clause
    // added anywhere must keep its trailing AND.
    query.append("WHERE");

    // Phase is not phase 1.
    query.append("  r.review_phaseid <> ").append(dialect.getIntegerConstant(1)).append(" AND");

    // Assignment is for that review, and that review was created in the correct timeframe.
    query.append("  a.assignment_reviewid = r.review_id AND");
    query.append("  r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
    query.append("  r.review_creationdate >= ").append(dialect.getDateConstant(cutoffTime)).append(" AND");

    // Template and group filters are optional, and null leaves them out.
    if (template != null) {
      // Review uses the correct template.
      query.append("  r.review_customfieldtemplateid = ")
        .append(dialect.getIntegerConstant(template.getId())).append(" AND");
    }

    if (group != null) {
      // Review belongs to the correct group.
      query.append("  r.review_groupid = ").append(dialect.getIntegerConstant(group.getId())).append(" AND");
    }

    // Role modulo 4 is not 2, the reviewer is not the creator, and the reviewer is still active.
    query.append("  ( " + dialect.getModuloFunction("a.assignment_roleid", "4") + " ) <> ")
      .append(dialect.getIntegerConstant(2)).append(" AND");
    query.append("  a.assignment_userid <> ").append(dialect.getIntegerConstant(creatorId)).append(" AND");
    query.append("  a.assignment_userid = u.user_id AND");
    query.append("  u.user_active = 'Y' ");

    // Group rows by role, then user, get the max record.
    query.append("GROUP BY a.assignment_roleid, a.assignment_userid ");

    // Order by time descending so the most recent ones come first.
    query.append("ORDER BY lastdate DESC, a.assignment_roleid, a.assignment_userid");

    return executeQuery(connection.getConnection(), maxReturnValues, query.toString());
  }

  @Override
  public IQueryResultStream queryAssignments(int maxReturnValues, Integer reviewPhaseId, Integer userId,
                                             AssignmentState actionCode, boolean excludeObserver,
                                             Date noCommentsSince, Date noNotificationsSince,
                                             boolean orderAscending) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableAssignment = dialect.getNormalizedTableName("assignment");
    String tableRole = dialect.getNormalizedTableName("role");
    String tableComment = dialect.getNormalizedTableName("comment");
    String tableNotification = dialect.getNormalizedTableName("notification");

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT a.assignment_id ");
    query.append("FROM " + tableAssignment + " a, " + tableReview + " r ");

    // The role table is joined only when excludeObserver is set, and the rl conditions below are
    // added under the same flag. Keep both in step, or rl is undefined in the query.
    if (excludeObserver) {
      // Join the role table, which we use to find completing reviewers.
      query.append(", ").append(tableRole).append(" rl");
    }

    query.append(" WHERE");

    // Join the tables.
    query.append(" r.review_id = a.assignment_reviewid");

    // Add all the conditions that were passed in.
    if (reviewPhaseId != null) {
      query.append(" AND r.review_phaseid = ").append(dialect.getIntegerConstant(reviewPhaseId));
    }
    // The action code goes into the SQL as a single-character quoted literal.
    if (actionCode != null) {
      query.append(" AND a.assignment_actioncode = '" + actionCode.charValue() + "'");
    }
    if (userId != null) {
      query.append(" AND a.assignment_userid = ").append(dialect.getIntegerConstant(userId));
    }

    if (excludeObserver) {
      // Role table joined to the assignment table keeps only roles that complete reviews.
      query.append(" AND a.assignment_roleid = rl.role_id");
      query.append(" AND rl.role_completingReviews = ").append(dialect.getStringConstant("C"));
    }

    if (noCommentsSince != null) {
      // Add a subquery to get the latest comment from that user on that review.
      StringBuilder dateSubQuery = new StringBuilder(100);
      dateSubQuery.append(" ( SELECT MAX(comment_createdon) FROM ").append(tableComment).append(" WHERE ")
        .append("     comment_reviewid = a.assignment_reviewid ")
        .append(" AND comment_userid = a.assignment_userid )");

      // The NULL-value function substitutes the Unix epoch when the user has no comment on the
      // review. A user who never commented therefore passes the filter for any noCommentsSince
      // after the epoch. Without it, MAX over no rows is NULL, the comparison is not true, and the
      // row would drop out.
      query.append(" AND ").append(dialect.getDateConstant(noCommentsSince)).append(" > ")
        .append(dialect.getSqlNullValueFunction(dateSubQuery.toString(),
          dialect.getDatetimeConstant(UtcDateUtils.UNIX_DATE_EPOCH)));
    }

    if (noNotificationsSince != null) {
      // Add a subquery to get the latest notification for that user on that review.
      StringBuilder dateSubQuery = new StringBuilder(100);
      dateSubQuery.append(" ( SELECT MAX(notification_createdon) FROM ").append(tableNotification).append(" WHERE ")
        .append("     notification_reviewid = a.assignment_reviewid ")
        .append(" AND notification_userid = a.assignment_userid )");

      // Same epoch fallback as the comment filter: a user with no notification on the review
      // counts as not notified since noNotificationsSince, for any date after the epoch.
      query.append(" AND ").append(dialect.getDateConstant(noNotificationsSince)).append(" > ")
        .append(dialect.getSqlNullValueFunction(dateSubQuery.toString(),
          dialect.getDatetimeConstant(UtcDateUtils.UNIX_DATE_EPOCH)));
    }

    // Add the ordering.
    query.append(" ORDER BY r.review_id ");
    if (orderAscending) {
      query.append("ASC");
    } else {
      query.append("DESC");
    }

    return executeQuery(connection.getConnection(), maxReturnValues, query.toString());
  }

  /**
   * Appends the FROM and WHERE parts of a review search, and the caller supplies the SELECT and
   * anything after. A null argument adds no condition. The changelist join can give one row per
   * changelist of a review, so callers select DISTINCT review ids.
   */
  private StringBuilder appendReviewFilter(StringBuilder query, String title, String changeList, Integer scmId,
                                           Integer creatorId, Integer phaseId, Integer groupId) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableJoinReviewChangeList = dialect.getNormalizedTableName("joinreviewchangelist");
    String fieldJoinReviewChangeList = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
    String tableChangeList = dialect.getNormalizedTableName("changelist");
    String tableScm = dialect.getNormalizedTableName("scm");
    String fieldScm = dialect.getNormalizedTableNameForFields("scm");
    String tableScmConfig = dialect.getNormalizedTableName("scmconfig");
    String fieldScmConfig = dialect.getNormalizedTableNameForFields("scmconfig");

    query.append("FROM " + tableReview + " r ");

    // The scm filter reaches the scm tables through the changelist, so scmId alone also brings in
    // the changelist and join tables.
    if (changeList != null || scmId != null) {
      query.append(", ").append(tableChangeList).append(" c, ").append(tableJoinReviewChangeList).append(" j ");
    }

    if (scmId != null) {
      query.append(", ").append(tableScm).append(" s, ").append(tableScmConfig).append(" sc ");
    }

    query.append("WHERE ");

    // Records whether a condition has already been written, so each later filter prefixes " AND "
    // only when one is needed.
    boolean requiresAnd = false;

    if (changeList != null || scmId != null) {
      query.append("r.review_id = j.").append(fieldJoinReviewChangeList).append("_reviewid").append(" AND ");
      query.append("c.changelist_id = j.").append(fieldJoinReviewChangeList).append("_changelistid");
      requiresAnd = true;
    }

    if (title != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(dialect.getStringComparisonExpression(" r.review_title", "=", dialect.getStringConstant(title)));
      requiresAnd = true;
    }

    if (creatorId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_creatorid = ").append(dialect.getIntegerConstant(creatorId));
      requiresAnd = true;
    }

    if (phaseId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_phaseid = ").append(dialect.getIntegerConstant(phaseId));
      requiresAnd = true;
    }

    if (groupId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(" r.review_groupid = ").append(dialect.getIntegerConstant(groupId));
      requiresAnd = true;
    }

    if (changeList != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append(dialect.getStringComparisonExpression(" c.changelist_scmidentifier", "=", dialect.getStringConstant(changeList)));
      requiresAnd = true;
    }

    if (scmId != null) {
      if (requiresAnd) {
        query.append(" AND ");
      }
      query.append("c.changelist_scmid = s.").append(fieldScm).append("_id").append(" AND ");
      query.append("s.").append(fieldScm).append("_scmconfigid = sc.").append(fieldScmConfig).append("_id AND ");
      query.append("sc.").append(fieldScmConfig).append("_id = ").append(dialect.getIntegerConstant(scmId));
      requiresAnd = true;
    }

    return query;
  }

  @Override
  public IQueryResultStream queryReviews(int maxRecords, String fullTitle, String changeListNo, Integer scmId,
                                         Integer creatorId, Integer phaseId, Integer groupId) {

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT DISTINCT r.review_id ");
    appendReviewFilter(query, fullTitle, changeListNo, scmId, creatorId, phaseId, groupId);
    query.append(" ORDER BY r.review_id ASC");

    return executeQuery(connection.getConnection(), maxRecords, query.toString());
  }

  @Override
  public int countReviews(String fullTitle, String changeListNo, Integer scmId,
                          Integer creatorId, Integer phaseId, Integer groupId) {
    StringBuilder query = new StringBuilder(100);
    // Counts with the same filter as queryReviews, so the count matches the ids that query
    // returns.
    query.append("SELECT COUNT(DISTINCT r.review_id) ");
    appendReviewFilter(query, fullTitle, changeListNo, scmId, creatorId, phaseId, groupId);

    return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), -1)).intValue();
  }

  @Override
  public IQueryResultStream queryReviews(int maxRecords, Date startDate, Date endDate, String creatorMatch) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");
    String tableUser = dialect.getNormalizedTableName("user");

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT DISTINCT r.review_id ");
    query.append("FROM " + tableReview + " r, " + tableUser + " u ");
    query.append("WHERE");

    // Review creator matches.
    query.append("  r.review_creatorid = u.user_id");
    // A null or blank creatorMatch adds no creator filter. Otherwise the text may match either the
    // user's name or login.
    if (!StringUtils.isBlank(creatorMatch)) {
      query.append(" AND ( ").append(dialect.getSqlContainsString("u.user_name", creatorMatch));
      query.append("    OR ").append(dialect.getSqlContainsString("u.user_login", creatorMatch)).append(" )");
    }

    // Both date bounds are optional and inclusive.
    if (startDate != null) {
      // Review created after the start date.
      query.append(" AND r.review_creationdate >= ").append(dialect.getDatetimeConstant(startDate));
    }

    if (endDate != null) {
      // Review created before end date.
      query.append(" AND r.review_creationdate <= ").append(dialect.getDatetimeConstant(endDate));
    }

    query.append(" ORDER BY r.review_id DESC");

    return executeQuery(connection.getConnection(), maxRecords, query.toString());
  }

  @Override
  public Integer queryLargestReviewId() {
    IDatabaseDialect dialect = connection.getDialect();

    String tableReview = dialect.getNormalizedTableName("review");

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT ").append(dialect.getSqlMaxFunction("r.review_id"));
    query.append("FROM " + tableReview + " r");

    Object queryResult = executeQueryScalar(connection.getConnection(), query.toString(), 0);

    return dialect.convertSqlToInteger(queryResult);
  }

  @Override
  public IQueryResultStream queryActiveUsers(int maxRecords, boolean bAccountOnly, Date recorderLastActive, boolean bCountLoggedIn) {
    return storedProcsByQueryInterface.queryActiveUsers(maxRecords, bAccountOnly, recorderLastActive, bCountLoggedIn);
  }

  @Override
  public String querySystemGlobalString(String title) {
    return storedProcsByQueryInterface.querySystemGlobalString(title);
  }

  @Override
  public String querySystemGlobalStringBig(String title) {
    return storedProcsByQueryInterface.querySystemGlobalStringBig(title);
  }

  @Override
  public IQueryResultStream queryAssignableUsersLike(int maxResults, String likeStr, String adminLogin,
                                                     Integer groupId) {
    // groupId is unboxed here, so null throws NullPointerException. Zero or negative means no
    // group filtering.
    boolean filterByUserGroup = groupId > 0;

    IDatabaseDialect dialect = connection.getDialect();

    String tableUser = dialect.getNormalizedTableName("user");
    String fieldUser = dialect.getNormalizedTableNameForFields("user");
    String tableGroupUsers = dialect.getNormalizedTableName("groupUsers");
    String fieldGroupUsers = dialect.getNormalizedTableNameForFields("groupUsers");
    String tableGroupAncestry = dialect.getNormalizedTableName("groupAncestry");
    String fieldGroupAncestry = dialect.getNormalizedTableName("groupAncestry");

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT u.").append(fieldUser).append("_id id, ");
    query.append("u." + fieldUser + "_login login, ");
    query.append("u." + fieldUser + "_name displayname ");
    query.append("FROM ").append(tableUser).append(" u ");

    // Through the ancestry table, users in any group whose ancestor is groupId are matched, not
    // only direct members of that group.
    if (filterByUserGroup) {
      query.append(", ").append(tableGroupUsers).append(" gu, ").append(tableGroupAncestry).append(" ga ");
    }

    query.append("WHERE ( ");
    query.append(dialect.getSqlContainsString("u." + fieldUser + "_login", likeStr));
    query.append(" OR ");
    query.append(dialect.getSqlContainsString("u." + fieldUser + "_name", likeStr));
    query.append(" ) AND ");

    query.append(" u.").append(fieldUser).append("_active = ").append(dialect.getStringConstant('Y')).append(' ');

    // The given admin login is left out of the matches only when it is not blank.
    if (StringUtils.isNotBlank(adminLogin)) {
      query.append("AND ").append(dialect.getStringComparisonExpression("u." + fieldUser + "_login", "<>",
        dialect.getStringConstant(adminLogin)));
    }

    if (filterByUserGroup) {
      query.append(" AND u.").append(fieldUser).append("_id = gu.").append(fieldGroupUsers).append("_userid");
      query.append(" AND gu.").append(fieldGroupUsers).append("_groupid = ga.").append(fieldGroupAncestry).append("_descendantid");
      query.append(" AND ga.").append(fieldGroupAncestry).append("_ancestorid = ").append(dialect.getIntegerConstant(groupId));
    }

    // Sorts by the displayname alias from the select list.
    query.append(" ORDER BY displayname ASC");

    String queryString = query.toString();
    return executeQuery(connection.getConnection(), maxResults, queryString);
  }

  @Override
  public int queryDatabaseVersion() {
    IDatabaseDialect dialect = connection.getDialect();

    try {
      // SQL error logging is switched off because a missing table is an expected outcome here. The
      // finally block always sets it back to true, even if it was off before this call.
      connection.setLoggingSqlErrors(false);

      String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
      String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
      String tableMetaDataDescription = dialect.getNormalizedTableName("metadatadescription");
      String fieldMetaDataDescription = dialect.getNormalizedTableNameForFields("metadatadescription");

      String whereTitleIsDataVersion = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_title", "=",
        dialect.getStringConstant("data-version"));
      String whereCategoryIsSystem = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_category", "=",
        dialect.getStringConstant("System"));

      StringBuilder query = new StringBuilder(100);
      query.append("SELECT ").append(fieldMetaDataValueInteger).append("_value ");
      query.append("FROM ").append(tableMetaDataValueInteger).append(",").append(tableMetaDataDescription)
        .append(" WHERE ");
      query.append(whereTitleIsDataVersion).append(" AND ").append(whereCategoryIsSystem);
      query.append(" AND ").append(fieldMetaDataDescription).append("_id=").append(fieldMetaDataValueInteger)
        .append("_fieldid");

      return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), 0)).intValue();
    } catch (CollaboratorDatabaseException e) {
      if (e.getCause() != null) {
        // See if we weren't able to query because the table didn't exist, in which case we treat the database version as 0.
        int sqlIndex = ExceptionUtils.indexOfType(e, SQLException.class);
        // Only a missing-table error maps to version 0. ExceptionUtils finds the first
        // SQLException anywhere in the cause chain. Any other failure, or one with no cause, is
        // rethrown wrapped.
        if (sqlIndex >= 0 && dialect.isErrorTableDoesNotExist((SQLException)ExceptionUtils.getThrowables(e)[sqlIndex])) {
          return 0;
        }
      }

      throw new CollaboratorDatabaseException(e);
    } finally {
      connection.setLoggingSqlErrors(true);
    }
  }

  /**
   * Uses the same join and filters as queryDatabaseVersion, so keep the two in step. It returns
   * the value row's _id, not its _fieldid, and setDatabaseVersion uses that as the UPDATE key.
   */
  private int getDatabaseVersionMetaDataFieldId() {
    IDatabaseDialect dialect = connection.getDialect();

    String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
    String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
    String tableMetaDataDescription = dialect.getNormalizedTableName("metadatadescription");
    String fieldMetaDataDescription = dialect.getNormalizedTableNameForFields("metadatadescription");

    String whereTitleIsDataVersion = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_title", "=",
      dialect.getStringConstant("data-version"));
    String whereCategoryIsSystem = dialect.getStringComparisonExpression(fieldMetaDataDescription + "_category", "=",
      dialect.getStringConstant("System"));

    StringBuilder query = new StringBuilder(100);
    query.append("SELECT ").append(fieldMetaDataValueInteger).append("_id ");
    query.append("FROM ").append(tableMetaDataValueInteger).append(",").append(tableMetaDataDescription)
      .append(" WHERE ");
    query.append(whereTitleIsDataVersion).append(" AND ").append(whereCategoryIsSystem);
    query.append(" AND ").append(fieldMetaDataDescription).append("_id=").append(fieldMetaDataValueInteger)
      .append("_fieldid");

    return ((Number)executeQueryScalar(connection.getConnection(), query.toString(), 0)).intValue();
  }

  @Override
  public void setDatabaseVersion(int version) {
    IDatabaseDialect dialect = connection.getDialect();

    String tableMetaDataValueInteger = dialect.getNormalizedTableName("metadatavalueinteger");
    String fieldMetaDataValueInteger = dialect.getNormalizedTableNameForFields("metadatavalueinteger");

    String constantVersion = dialect.getIntegerConstant(version);
    String constantFieldId = dialect.getIntegerConstant(getDatabaseVersionMetaDataFieldId());

    // Updates the existing version row only. This method never inserts one.
    String updateQuery =
      "UPDATE " + tableMetaDataValueInteger + " SET " + fieldMetaDataValueInteger + "_value=" + constantVersion +
        " WHERE " + fieldMetaDataValueInteger + "_id=" + constantFieldId;
    executeQueryIgnoreResult(connection.getConnection(), updateQuery);
  }
}
