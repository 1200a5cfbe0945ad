package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.GroupAdmins;
import com.welvitro.ccollab.datamodel.LabeledLocation;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataValue;
import com.welvitro.ccollab.datamodel.PublishState;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures
    implements ICollaboratorStoredProcedures {

  // ////////////////////////////////////////////////////////////////////////////////////////
  // STATE
  // ////////////////////////////////////////////////////////////////////////////////////////

  protected DatabaseConnection connection;

  protected Engine engine;

  private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

  /**
   * Runs the query with a row cap no larger than the dialect's maximum. The caller owns the
   * returned iterator and must close it. On an SQL error the statement is closed and the error is
   * rethrown as CollaboratorDatabaseException.
   */
  protected ResultSetQueryResultIterator executeQuery(Connection connection, int maxResults, String query) {
    if (log.isDebugEnabled()) {
      log.debug("Executing query: " + query);
    }

    // The dialect comes from this object's DatabaseConnection field, which the java.sql.Connection
    // parameter of the same name hides.
    IDatabaseDialect dialect = this.connection.getDialect();
    // With a dialect maximum of 1000, a request for 1 row gives 1, and a request for 50000 gives
    // 1000.
    int realMaxResults = Math.min(dialect.getMaximumLimit(), maxResults);

    Statement statement = null;
    try {
      statement = connection.createStatement();

      // The dialect may rewrite the query to apply the limit, so the rewritten text is what gets
      // executed and logged.
      query = dialect.setMaxRows(statement, query, realMaxResults);

      statement.execute(query);
      ResultSet rs = statement.getResultSet();
      return new ResultSetQueryResultIterator(rs, dialect);
    } catch (SQLException sqle) {
      this.connection.logSqlError(sqle, query, null);

      if (statement != null) {
        try { statement.close(); } catch (SQLException e) { log.warn("Exception closing statement.", e); }
      }
      throw new CollaboratorDatabaseException("Exception occurred executing query:\n" + query, sqle);
    }
  }

  /**
   * Returns the first column of the first row, or defaultValue when there is no row or the row has
   * no columns. The iterator is closed even if read throws.
   */
  protected Object executeQueryScalar(Connection connection, String query, Object defaultValue) {
    ResultSetQueryResultIterator rs = executeQuery(connection, 1, query);
    try {
      Object[] row = rs.read();
      if (row == null || row.length == 0) {
        return defaultValue;
      } else {
        return row[0];
      }
    } finally {
      rs.close();
    }
  }

  public void upgradeDatabaseVersion535ToVersion536()
  {
    DataValidator validator = new DataValidator(1, 1).setSince(536);
    addColumnIfNotAlreadyExists("scmconfig", "attachFromServer", Character.class, validator, 'N');

    IDatabaseDialect dialect = connection.getDialect();
    String scmConfigTable = dialect.getNormalizedTableName("scmconfig");
    String scmConfigTableForFields = dialect.getNormalizedTableNameForFields("scmconfig");
    String attachFromServerField = dialect.getNormalizedFieldName(scmConfigTableForFields, "attachFromServer");
    String sql = Strings.substitute("UPDATE {0} SET {1} = {2}",
      new String[] {scmConfigTable, attachFromServerField, dialect.getStringConstant('Y')});
    // Every existing row is set to 'Y'. The 'N' passed above is only the value used while adding
    // the column.
    executeQueryIgnoreResult(connection.getConnection(), sql);
  }
  
  public void upgradeDatabaseVersion536ToVersion537() {
    this.createNewTable(com.welvitro.ccollab.datamodel.DiffPair.class, false, 537);
    this.createNewTable(com.welvitro.ccollab.datamodel.DiffEl.class, false, 537);
    
    //Only save the last 20k diffs
    purgeDiffs(20000);
  }

  public void upgradeDatabaseVersion537ToVersion538()
  {
    IDatabaseDialect dialect = connection.getDialect();
    String reportFilterTable = dialect.getNormalizedTableName("reportFilter");
    String reportFilterTableFields = dialect.getNormalizedTableNameForFields("reportFilter");
    String constantFieldDefaultValue = dialect.getStringConstant("");
    String constantFilterString = dialect.getStringConstant("com.welvitro.ccollab.report.FilterString");
    String constantChangelistId = dialect.getStringConstant("ChangelistId");
    // Field names are the per-table prefix plus an underscore and the field name. Only rows whose
    // parametername is 'ChangelistId' get an empty default value and the FilterString class name.
    String sql = Strings.substitute("UPDATE {0} SET {0}.{1}_defaultvalue={2}, {0}.{1}_classname={3} WHERE {0}.{1}_parametername={4}",
      new String[] {reportFilterTable, reportFilterTableFields, constantFieldDefaultValue,
                    constantFilterString, constantChangelistId});
    executeQueryIgnoreResult(connection.getConnection(), sql);
  }

  public void upgradeDatabaseVersion538ToVersion539() throws CollaboratorDatabaseException {
    addColumnIfNotAlreadyExists("version", "changelistCommitId", Integer.class,
        Version.CHANGELIST_COMMIT_ID_DATA_VALIDATOR, 0);
  }

  public void upgradeDatabaseVersion539ToVersion540() {
  }

  public void upgradeDatabaseVersion600ToVersion601()
  {
	  addColumnIfNotAlreadyExists("metadatadescription", "perUser", Character.class, MetaDataDescription.PER_USER_DATA_VALIDATOR, 'N');
	  addColumnIfNotAlreadyExists("metadatavaluecharacter", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluedate", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavalueinteger", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluestring", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
	  addColumnIfNotAlreadyExists("metadatavaluestringbig", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
  }

  public void upgradeDatabaseVersion601ToVersion602()
  {
	  try {
		  // A failure to drop this table aborts the upgrade, unlike the issue table drop further
		  // down, which only logs a warning.
		  connection.deleteTable(connection.getDialect().getNormalizedTableName("phase"));
	  } catch (SQLException sqle) {
		  log.fatal("Failure upgrading from database version 601 to 602", sqle);
		  throw new CollaboratorDatabaseException(sqle);
	  }
  }

  public void upgradeDatabaseVersion602ToVersion603()
  {
	  addColumnIfNotAlreadyExists("comment", "publishState", String.class, Comment.PUBLISH_STATE_VALIDATOR, PublishState.SENT.getCode());
	  addColumnIfNotAlreadyExists("role", "redactCommentPrivileges", Character.class, Role.REDACT_COMMENT_PRIVILEGES_VALIDATOR, Role.RedactPrivilege.SELF.getCode());
  }
  
  public void upgradeDatabaseVersion603ToVersion604()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String addIndexSql = dialect.getSqlAddIndex("activity", "startdate");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.startDate");
  }
  
  public void upgradeDatabaseVersion604ToVersion605()
  {
    createNewTable(GroupAdmins.class, false, 605);
  }

  public void upgradeDatabaseVersion605ToVersion606()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    
    String addIndexSql = dialect.getSqlAddIndex("activity", "userId","startDate");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_startDate");
    
    addIndexSql = dialect.getSqlAddIndex("activity", "userId","reviewId");
    quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_reviewId");
  }
  
  public void upgradeDatabaseVersion606ToVersion607()
  {
  	createNewTable(LabeledLocation.class, true, 607);
  }
    
  public void upgradeDatabaseVersion607ToVersion608()
  {
  	createNewTable(ReviewEvent.class, true, 608);
  }

  // nothing yet...
  public void upgradeDatabaseVersion608ToVersion609()
  {
  }
  
  //correct any MetaDataValueIntegers that reference select items from the wrong meta data
  public void upgradeDatabaseVersion609ToVersion610()
  {
    IDatabaseDialect dialect = connection.getDialect();
    
    String mdviTable = dialect.getNormalizedTableName("metadatavalueinteger");
    String mdviColumnPrefix = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
    String mdviColumnId = mdviColumnPrefix + "_id";
    String mdviColumnFieldId = mdviColumnPrefix + "_fieldId";
    String mdviColumnValue = mdviColumnPrefix + "_value";
    
    String mdsiTable = dialect.getNormalizedTableName("metadataselectitem");
    String mdsiColumnPrefix = dialect.getNormalizedTableNameForFields("metadataselectitem");
    String mdsiColumnId = mdsiColumnPrefix + "_id";
    String mdsiColumnFieldId = mdsiColumnPrefix + "_fieldId";
    
    String mddTable = dialect.getNormalizedTableName("metadatadescription");
    String mddColumnPrefix = dialect.getNormalizedTableNameForFields("metadatadescription");
    String mddColumnId = mddColumnPrefix + "_id";
    String mddColumnType = mddColumnPrefix + "_type";
    
    //pseudo(ish) sql:
    //SELECT i.id, s.rightFieldId
    //FROM MetaDataValueInteger i, MetaDataSelectItem s, MetaDataDescription d 
    //WHERE i.value = s.id AND i.fieldId != s.rightFieldId AND i.fieldId = d.id AND (d.type = 'B' OR d.type = 'M')
    StringBuilder selectSql = new StringBuilder();
    selectSql.append("SELECT i." + mdviColumnId + ", s." + mdsiColumnFieldId); 
    selectSql.append(" FROM " + mdviTable + " i, " + mdsiTable + " s, " + mddTable + " d");
    selectSql.append(" WHERE (i." + mdviColumnValue + " = s." + mdsiColumnId + ")");
    selectSql.append(" AND (i." + mdviColumnFieldId + " != s." + mdsiColumnFieldId + ")");
    selectSql.append(" AND (i." + mdviColumnFieldId + " = d." + mddColumnId + ")");
    // Only description types 'B' and 'M' are corrected. Each returned row gives the value's id and
    // the field id of the select item it references.
    selectSql.append(" AND (d." + mddColumnType + " = 'B' OR d." + mddColumnType + " = 'M')");
    ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), selectSql.toString());
    
    //pseudo(ish) sql:
    //UPDATE MetaDataValueInteger
    //SET fieldId = {1}
    //WHERE id = {0}
    String updateSql = "UPDATE " + mdviTable
                       + (" SET " + mdviColumnFieldId + " = {1}")
                       + (" WHERE " + mdviColumnId + " = {0}");
    
    try
    {
      // Reads every row and closes the iterator before any UPDATE is issued, so the updates never
      // run while the select's result set is open.
      List<Object[]> results = TypedInputStreamUtils.readAllAndCloseAlways(iter);
      for(Object[] record : results)
      {
        Integer row = dialect.convertSqlToInteger(record[0]);
        Integer correctFieldId = dialect.convertSqlToInteger(record[1]);
        // The array order must match the template: {0} is the value row id, {1} the corrected
        // field id.
        String sql = Strings.substitute(updateSql, new String[] { dialect.getIntegerConstant(row),
                                                                  dialect.getIntegerConstant(correctFieldId) });
        executeQueryIgnoreResult(connection.getConnection(), sql);
      }
    }
    catch(IOException e)
    {
      // The error is only logged. Updates already issued stay in place, and the upgrade goes on.
      log.error("Error upgrading from db version 609 to 610");
    }
  }
  
  //delete the Issue table  
  public void upgradeDatabaseVersion610ToVersion611() 
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    DialectTable issue = new DialectTable(dialect, "issue");
    try
    {
      dialect.deleteTable(connection, issue.getName(), false);
    }
    catch (SQLException e)
    {
      // A failed drop is tolerated so the upgrade can continue.
      log.warn("Could not drop table: " + issue.getName());
    }
  }
  
  public void upgradeDatabaseVersion611ToVersion612() 
  {
    DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
    addColumnIfNotAlreadyExists("notificationTemplate", "suppressed", Character.class, validator, 'N');
  }

  public void upgradeDatabaseVersion612ToVersion613() 
  {
    try
    {
      // Any failure creating the data class aborts the upgrade.
      engine.getImplData().createDataClass(LoginTicket.class.getName() + "Data", 613);
    }
    catch (Exception e)
    {
      log.fatal(e);
      throw new CollaboratorDatabaseException(e);
    }
  }
    
  //add an index to comment's type field
  public void upgradeDatabaseVersion613ToVersion614() 
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String addIndexSql = dialect.getSqlAddIndex("comment", "type");
    quietExecuteAddIndex(dialect, addIndexSql, "Comment.type");
  }
  
  
  
  public void purgeDiffs(int diffsToKeep)
  {
    IDatabaseDialect dialect = connection.getDialect();
    String diffElTable = dialect.getNormalizedTableName("diffel");
    String diffPairTable = dialect.getNormalizedTableName("diffpair");
    String diffElTableForFields = dialect.getNormalizedTableNameForFields("diffel");
    // This value is used as the prefix of the DiffPair id column in both the MAX query and the
    // delete.
    String diffPairTableForFields = dialect.getNormalizedTableName("diffpair");
    
    String sql = Strings.substitute("SELECT {0} FROM {1}",
      new String[] {dialect.getSqlMaxFunction(diffPairTableForFields + "_id"), diffPairTable});
    Number maxIdNumber = (Number) executeQueryScalar(connection.getConnection(), sql, 0);
    // MAX over an empty table yields one row holding NULL, so executeQueryScalar returns null here
    // rather than the default 0; the default only applies when no row comes back at all.
    if (maxIdNumber == null) return; //no diffs are yet present in the database
    Integer maxId = maxIdNumber.intValue();

    // Keeps ids from maxId - diffsToKeep upward: with maxId 25000 and 20000 to keep, the cutoff is
    // 5000 and ids 5000..25000 stay. Gaps in the ids make the kept count approximate, and a cutoff
    // of zero or less deletes nothing.
    Integer minIdToKeep = maxId.intValue() - diffsToKeep;
    if (minIdToKeep > 0)
    {
      sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
        new String[] {diffPairTable, diffPairTableForFields + "_id", dialect.getIntegerConstant(minIdToKeep)});
  
      executeQueryIgnoreResult(connection.getConnection(), sql);
      
      //and the same for the DiffElTable, filtered on the DiffPairId's
      sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
        new String[] {diffElTable, diffElTableForFields + "_diffpairid", dialect.getIntegerConstant(minIdToKeep)});
      executeQueryIgnoreResult(connection.getConnection(), sql);
    }
    
  }
  
  private void createExternalLinksTable(int databaseVersion)
  {
    //Make sure we don't already have the tables
    //If we are creating a brand new database this will make sure we don't double-create
    try
    {
      // Returns early when the table already exists, so a new database or a repeated upgrade never
      // creates the table or the bug-tracking link twice.
      if (connection.tableExists(ExternalLink.class.getName()))
        return;
    }
    catch (SQLException sqle)
    {
      log.fatal("Could not get table names to safely create external links table.", sqle);
      throw new CollaboratorDatabaseException(sqle);
    }

    try
    {
      engine.getImplData().createDataClass(ExternalLink.class.getName() + "Data", databaseVersion);
    }
    catch (Exception e)
    {
      log.fatal(e);
      throw new CollaboratorDatabaseException(e);
    }
    
    String bugPattern = (String) executeMetaDataQueryScalar(
        connection.getConnection(), "System", "bugid_from_comment", "metadatavaluestring", null);
    String bugUrl = (String) executeMetaDataQueryScalar(
        connection.getConnection(), "System", "bug_url", "metadatavaluestring", null);

    // A link is created only when both the pattern and the URL are non-empty. Otherwise the new
    // table stays empty.
    if (StringUtils.isNotEmpty(bugPattern) && StringUtils.isNotEmpty(bugUrl))
    {
      // The BUGID placeholder in the stored URL becomes $1 in the link URL.
      bugUrl = StringUtils.replace(bugUrl, "BUGID", "$1");
      
      engine.externalLinkCreate("Bug-Tracking Integration",
                                bugPattern,
                                false,
                                bugUrl,
                                "View issue $0"
                                );
    }
  }

  private void createReviewCreatorAndPhaseIndices()
  {
    IDatabaseDialect dialect = getDatabaseDialect();
    String reviewTable = dialect.getNormalizedTableName("review");
    String addIndexSql = dialect.getSqlAddIndex(reviewTable, "creatorId");
    quietExecuteAddIndex(dialect, addIndexSql, "Review.creatorId");
    addIndexSql = dialect.getSqlAddIndex(reviewTable, "phaseId");
    quietExecuteAddIndex(dialect, addIndexSql, "Review.phaseId");
  }
  
  /**
   * One-time data fix to remove / merge users that have logins that match, if their lengths are different
   * (one has trailing or leading spaces).
   */
  private void cleanUpDuplicateLogins()
  {
    IDatabaseDialect dialect = getDatabaseDialect();

    String userTable = dialect.getNormalizedTableName("user");
    String userPrefix = dialect.getNormalizedTableNameForFields("user");
    String userIdField = dialect.getNormalizedFieldName(userPrefix, "id");
    String userLoginField = dialect.getNormalizedFieldName(userPrefix, "login");
    
    String trimmedUser1Login = dialect.getSqlTrimFunction("u1." + userLoginField);
    String trimmedUser2Login = dialect.getSqlTrimFunction("u2." + userLoginField);
    String lengthUser1Login = dialect.getSqlLengthFunction("u1." + userLoginField);
    String lengthUser2Login = dialect.getSqlLengthFunction("u2." + userLoginField);
    
    // Pairs users whose trimmed logins are equal. u1 is the shorter login and is kept; u2 is the
    // longer one and is merged away. Rows are ordered by the longer login's length.
    String locateIdsQuery = Strings.substitute(
        "SELECT u1.{1} shorter, u2.{1} longer FROM {0} u1, {0} u2 WHERE {2} = {3} AND {4} < {5}"
        + "ORDER BY {5} ASC",
        new String[] { userTable, userIdField, trimmedUser1Login, trimmedUser2Login,
            lengthUser1Login, lengthUser2Login });
    ResultSetQueryResultIterator queryResults = null;
    try
    {
      // Holds the ids already remapped; these are the ids deleted afterwards.
      HashSet<Integer> updatedIds = new HashSet<Integer>(30);
      queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), locateIdsQuery);
      for (Object[] result = queryResults.read(); result != null; result = queryResults.read())
      {
        Integer shorter = (Integer) result[0]; // user ID of the duplicate user that should be kept
        Integer longer = (Integer) result[1]; // user ID of the duplicate user that should be deleted
        // Each longer id is remapped only once, to the kept id from the first row that names it;
        // later rows for the same id are skipped.
        if (!updatedIds.contains(longer))
        {
          updateUserIdForeignKeys(dialect, longer, shorter);
          updatedIds.add(longer);
        }
      }

      log.info("Removing user accounts that contained duplicate logins.");
      // Users are deleted only after every foreign key has been moved to the kept id, so no row
      // still points at a deleted user.
      for (Integer updatedId : updatedIds)
      {
        String deleteUserQuery = Strings.substitute("DELETE FROM {0} WHERE {1}={2}",
            new String[] { userTable, userIdField, dialect.getIntegerConstant(updatedId) });
        executeQueryIgnoreResult(connection.getConnection(), deleteUserQuery);
      }
    }
    finally
    {
      // The iterator is closed whether or not the merge completes.
      if (queryResults != null)
        queryResults.close();
    }

    // For the remainder, just trim the logins
    log.info("Trimming leading and trailing spaces from remaining user logins");
    // Trimming runs only after the merge, because the merge query finds duplicates by comparing
    // trimmed logins of different lengths; trimming first would make every pair the same length
    // and hide them.
    String trimmedUserLogin = dialect.getSqlTrimFunction(userLoginField);
    String trimQuery = Strings.substitute("UPDATE {0} SET {1} = {2}",
        new String[] { userTable, userLoginField, trimmedUserLogin });
    executeQueryIgnoreResult(connection.getConnection(), trimQuery);
  }

  /**
   * Moves every reference to fromUser onto toUser. Only fields with a validator that
   * isPresentWhen(39) accepts, and whose foreign key class is UserData, are updated, across all
   * data classes.
   */
  private void updateUserIdForeignKeys(IDatabaseDialect dialect, Integer fromUser, Integer toUser)
  {
    String fromId = dialect.getIntegerConstant(fromUser);
    String toId = dialect.getIntegerConstant(toUser);
    String updateQueryFormat = "UPDATE {0} SET {1} = {2} WHERE {1} = {3}";
    for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
    {
      String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
      String sqlTablePrefix = dialect.getNormalizedTableNameForFields(clazz.getName());
      for (DataFieldInfo field : Engine.getFields(clazz))
      {
        if (field.getValidator() != null && field.isPresentWhen(39)
            && "com.welvitro.ccollab.datamodel.UserData".equals(field.getValidator().foreignKeyClass))
        {
          String sqlFieldName = dialect.getNormalizedFieldName(sqlTablePrefix, field.getName());
          String query = Strings.substitute(updateQueryFormat,
              new String[] { sqlTableName, sqlFieldName, toId, fromId });
          executeQueryIgnoreResult(connection.getConnection(), query);
        }
      }
    }
  }

}
