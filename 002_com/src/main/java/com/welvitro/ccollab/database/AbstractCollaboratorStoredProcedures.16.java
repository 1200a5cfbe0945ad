/*
 * Database upgrade steps and maintenance routines for the collaboration server's schema, written
 * once against a dialect object so each database subclass only supplies the dialect-specific
 * parts. Every SQL statement is built by passing logical table and field names through the
 * dialect's normalisers and then run on the shared JDBC connection with executeQuery,
 * executeQueryScalar or executeQueryIgnoreResult. Each versioned upgrade method moves the schema
 * one step forward; an outer caller is expected to run them in version order. The same connection
 * and engine fields are used by all methods, and cleanUpDuplicateLogins relies on
 * updateUserIdForeignKeys to repoint references before any user rows are deleted.
 */
package com.welvitro.ccollab.database;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.LicenseCountReached;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a database layer. One set of stored procedures is written for each supported database technology (each subclass of this class).
 * It implements the stored procedures specified by the <code>ICollaboratorStoredProcedures</code> interface.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	/** Instance of the database connection currently being used **/
	protected DatabaseConnection connection;
	/** Instance of the Engine, that the stored procedures set is currently attached to. */
	protected Engine engine;
	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	/**
	 * Gives every page coordinate that shares a pin number with a sibling a fresh 1-based pin
	 * number, where siblings are rows with the same initialVersionId. For each initialVersionId
	 * reported by the duplicate query, all of its rows are renumbered 1, 2, 3 in whatever order
	 * the database returns them, because the SELECT has no ORDER BY. The outer do/while re-runs
	 * the duplicate query until it returns no rows, so the method ends only once no
	 * (initialVersionId, pinnumber) pair occurs more than once.
	 */
	public void checkAndResolvePinNumberDuplicates() {

		IDatabaseDialect dialect = connection.getDialect();

		String pagecoordinate = "pagecoordinate";
		String pagecoordinateTableName = dialect.getNormalizedTableName(pagecoordinate);
		String pagecoordinateName = dialect.getNormalizedTableNameForFields(pagecoordinate);
		String pagecoordinate_pinnumber = dialect.getNormalizedFieldName(pagecoordinateName, "pinnumber");
		String pagecoordinate_id = dialect.getNormalizedFieldName(pagecoordinateName, "id");
		String pagecoordinate_initialVersionId = dialect.getNormalizedFieldName(pagecoordinateName, "initialVersionId");

		StringBuilder pinNumberDuplicatesSQL  = new StringBuilder(4096);
		pinNumberDuplicatesSQL.append(" SELECT " + pagecoordinate_initialVersionId);
		pinNumberDuplicatesSQL.append(" FROM ");
		pinNumberDuplicatesSQL.append(pagecoordinateTableName);
		// Rows with a null pin number or a null initialVersionId are never counted as duplicates,
		// so they are left untouched.
		pinNumberDuplicatesSQL.append(" WHERE " + pagecoordinate_pinnumber + " is not null and " + pagecoordinate_initialVersionId + " is not null ");
		// Grouping on both columns means a version is reported once per duplicated pin number, so
		// a version with two clashing pins is renumbered twice; the second pass gives the same
		// result.
		pinNumberDuplicatesSQL.append(" GROUP BY " + pagecoordinate_initialVersionId + ", " + pagecoordinate_pinnumber);
		pinNumberDuplicatesSQL.append(" HAVING COUNT(" + pagecoordinate_pinnumber + ") > 1");



		StringBuilder pageCoordinateSQL  = new StringBuilder(4096);
		pageCoordinateSQL.append(" SELECT " + pagecoordinate_id);
		pageCoordinateSQL.append(" FROM ");
		pageCoordinateSQL.append(pagecoordinateTableName);
		pageCoordinateSQL.append(" WHERE  ");
		// Left open-ended so the numeric initialVersionId can be appended per duplicate group
		// without building a new builder.
		pageCoordinateSQL.append(pagecoordinate_initialVersionId + " = ");


		int totalDuplicatedInitialVersions;
		do {
			totalDuplicatedInitialVersions = 0;
			ResultSetQueryResultIterator queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), pinNumberDuplicatesSQL.toString());
			Object[] result = queryResults.read();
			while (result != null) {
				int initialVersionId = ((Number) result[0]).intValue();
				ResultSetQueryResultIterator queryPageCoordinateResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), pageCoordinateSQL.toString() + initialVersionId);
				Object[] pageCoordinateResult = queryPageCoordinateResults.read();
				// The counter restarts for each initialVersionId, so numbering is per version. For
				// example, three rows of version 42 become pins 1, 2 and 3.
				int pinNumber = 1;
				while (pageCoordinateResult != null) {
					int pagecoordinateId = ((Number) pageCoordinateResult[0]).intValue();

					StringBuilder pinNumberUpdateSQL  = new StringBuilder(4096);
					pinNumberUpdateSQL.append(" UPDATE ");
					pinNumberUpdateSQL.append(pagecoordinateTableName);
					pinNumberUpdateSQL.append(" SET ");
					pinNumberUpdateSQL.append(pagecoordinate_pinnumber + " = " + (pinNumber++));
					pinNumberUpdateSQL.append(" WHERE ");
					pinNumberUpdateSQL.append(pagecoordinate_id + " = " +pagecoordinateId);

					executeQueryIgnoreResult(connection.getConnection(), pinNumberUpdateSQL.toString());

					pageCoordinateResult = queryPageCoordinateResults.read();
				}
				queryPageCoordinateResults.close();
				result = queryResults.read();
				// Counts the groups handled in this pass; a count of zero after a full pass is
				// what stops the outer loop.
				totalDuplicatedInitialVersions++;
			}
			queryResults.close();
		} while (totalDuplicatedInitialVersions != 0);

	}


	@Override
	public void upgradeDatabaseVersion824ToVersion825() {
		try {
			String pagecoordinate = "pagecoordinate";
			String pinNumber = "pinNumber";
			IDatabaseDialect dialect = connection.getDialect();
			String pageCooridateTableName = dialect.getNormalizedTableName(pagecoordinate);
			String pinNumberColumn = dialect.getNormalizedTableNameForFields(pinNumber);
			// Adds the pin-number column with a default of 0 and leaves existing columns unchanged
			// if it is already present.
			addColumnIfNotAlreadyExists(pageCooridateTableName, pinNumberColumn, Integer.class, new DataValidator(0, Integer.MAX_VALUE, true), 0);
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	/**
	 * The initialVersionId column is created first because addPinNumberToPageCoordinate, called
	 * next, fills pin numbers for page coordinates that this column groups.
	 */
	@Override
	public void upgradeDatabaseVersion825ToVersion826() {
		// Create initialVersionId field
		addColumnIfNotAlreadyExists("pageCoordinate", "initialVersionId", Integer.class, new DataValidator(0, Integer.MAX_VALUE), 0);

		// add pin numbers to page coordinates
		addPinNumberToPageCoordinate(true);
	}

	@Override
	public void upgradeDatabaseVersion826ToVersion827() {
		try {
			// Builds the table for the license-count-reached data class. Any failure is logged as
			// fatal and rethrown wrapped, which stops the upgrade.
			engine.getImplData().createDataClass(LicenseCountReached.class.getName() + "Data", 825);
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	/**
	 * Registers a system-wide string metadata field for the dashboard news ticker, then stores its
	 * initial value. The second insert needs the generated id of the first, so the order cannot be
	 * swapped.
	 */
	@Override
	public void upgradeDatabaseVersion827ToVersion828() {
		try {
			IDatabaseDialect dialect = connection.getDialect();
			StringBuilder sql = new StringBuilder(500);
			String mddTable = dialect.getNormalizedTableName("metadatadescription");
			String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
			String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
			String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
			String mddFieldDescription = dialect.getNormalizedFieldName(mddTableForFields, "description");
			String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
			String mddFieldType = dialect.getNormalizedFieldName(mddTableForFields, "type");
			String mddFieldMin = dialect.getNormalizedFieldName(mddTableForFields, "min");
			String mddFieldMax = dialect.getNormalizedFieldName(mddTableForFields, "max");
			String mddFieldValidator = dialect.getNormalizedFieldName(mddTableForFields, "validator");
			String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targettype");
			String mddFieldPeruser = dialect.getNormalizedFieldName(mddTableForFields, "peruser");
			String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");
			// executeInsertStatement returns the generated id of the new metadatadescription row;
			// that id becomes the fieldId of the value row below.
			int id = connection.executeInsertStatement(mddTable, mddFieldId, "INSERT INTO " + mddTable +
					" (" +
					mddFieldTitle + ',' +
					mddFieldDescription + ',' +
					mddFieldSeq + ',' +
					mddFieldType + ',' +
					mddFieldMin + ',' +
					mddFieldMax + ',' +
					mddFieldValidator + ',' +
					mddTargetTypeField + ',' +
					mddFieldPeruser + ',' +
					mddFieldCategory + ')' +
					" VALUES (" +
					dialect.getStringConstant("newsticker-rss-url") + ',' +  // mddTitle
					dialect.getStringConstant("Dashboard news ticker RSS URL") + ',' + // mddDescription
					"0" + ',' +          // mddSeq
					dialect.getStringConstant('S') + ',' +  // mddType
					"0" + ',' +          // mddMin
					"4000" + ',' +       // mddMax
					dialect.getStringConstant("") + ',' +       // mddValidator
					dialect.getStringConstant("") + ',' +       // mddTargetType
					dialect.getStringConstant("N") + ',' +  // mddPerUser
					dialect.getStringConstant("System") + ')', false);     // mddCategory

			String tableMDV = dialect.getNormalizedTableName("metadatavaluestring");
			String tableMDVForFields = dialect.getNormalizedTableNameForFields("metadatavaluestring");
			String fieldMDVFieldId = dialect.getNormalizedFieldName(tableMDVForFields, "fieldId");
			String fieldMDVValue = dialect.getNormalizedFieldName(tableMDVForFields, "value");
			String fieldMDVTargetId = dialect.getNormalizedFieldName(tableMDVForFields, "targetid");
			String fieldMDVUserId = dialect.getNormalizedFieldName(tableMDVForFields, "userid");

			// The value row uses targetid 0 and userid 0, so the URL is stored as a single
			// system-level value rather than one per user or target.
			sql.append("INSERT INTO ").append(tableMDV).append(" (").
					append(Joiner.on(',').join(new String[]{fieldMDVFieldId, fieldMDVValue, fieldMDVTargetId, fieldMDVUserId})).append(") ").
					append(" VALUES (").append(
					Joiner.on(',').join(new String[]{dialect.getIntegerConstant(id), dialect.getStringConstant("http://newsfeed.example/news/rss.php"), dialect.getIntegerConstant(0), dialect.getIntegerConstant(0)})).append(")");


			executeQueryIgnoreResult(connection.getConnection(), sql.toString());
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}

	}

	@Override
	public void upgradeDatabaseVersion828ToVersion829() {
		try {
			// check and resolve possible pin number duplicates
			checkAndResolvePinNumberDuplicates();
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	@Override
	public void createComplexIndexes(int currDataVersion) {
		IDatabaseDialect dialect = connection.getDialect();
		// Each case adds the multi-column indexes introduced at that data version; any other
		// version adds none. Case 605 goes through quietExecuteAddIndex with a label for each
		// index, while cases 817 and 821 execute the index SQL directly.
		switch (currDataVersion) {
			case 605: {
				String activityTable = dialect.getNormalizedTableNameForFields("activity");
				String addIndexSql = dialect.getSqlAddIndex(activityTable, "userId", "startDate");
				quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_startDate");
				addIndexSql = dialect.getSqlAddIndex(activityTable, "userId", "reviewId");
				quietExecuteAddIndex(dialect, addIndexSql, "Activity.userId_reviewId");
				break;
			}
			case 817: {
				String userversionActionTable = dialect.getNormalizedTableNameForFields("userVersionAction");
				String addIndexSql = dialect.getSqlAddIndex(userversionActionTable, "actionDate", "userId");
				executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
				break;
			}
			case 821: {
				String remoteusermappingTable = dialect.getNormalizedTableNameForFields("remoteUserMapping");
				String addIndexSql = dialect.getSqlAddIndex(remoteusermappingTable, "userId", "remoteSystemId",
						"remoteUsername");
				executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void purgeDiffs(int diffsToKeep) {
		IDatabaseDialect dialect = connection.getDialect();
		String diffElTable = dialect.getNormalizedTableName("diffel");
		String diffPairTable = dialect.getNormalizedTableName("diffpair");
		String diffElTableForFields = dialect.getNormalizedTableNameForFields("diffel");
		String diffPairTableForFields = dialect.getNormalizedTableNameForFields("diffpair");
		// MAX over an empty table still returns one row holding SQL NULL, so the scalar comes back
		// as null rather than the default 0, which the next check handles.
		String sql = Strings.substitute("SELECT {0} FROM {1}",
				new String[]{dialect.getSqlMaxFunction(diffPairTableForFields + "_id"), diffPairTable});
		Number maxIdNumber = (Number) executeQueryScalar(connection.getConnection(), sql, 0);
		if (maxIdNumber == null) {
			return;
		}
		Integer maxId = maxIdNumber.intValue();
		// Keep only the newest diff pairs, by id
		Integer minIdToKeep = maxId.intValue() - diffsToKeep;
		// When there are no more pairs than diffsToKeep the threshold is zero or negative and
		// nothing is deleted.
		if (minIdToKeep.intValue() > 0) {
			sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
					new String[]{diffPairTable, diffPairTableForFields + "_id", dialect.getIntegerConstant(minIdToKeep)});
			executeQueryIgnoreResult(connection.getConnection(), sql);
			// Diff elements are deleted with the same threshold, matched on their diffpairid
			// column, so no element is left pointing at a deleted pair.
			sql = Strings.substitute("DELETE FROM {0} WHERE {1} < {2}",
					new String[]{diffElTable, diffElTableForFields + "_diffpairid",
					dialect.getIntegerConstant(minIdToKeep)});
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	/**
	 * Creates the external-links table once, then turns the old bug-tracking settings into a
	 * single external link. If the table already exists the method returns at once, so the
	 * settings are only converted on the first run.
	 */
	private void createExternalLinksTable(int databaseVersion) {
		try {
			// nothing to do if the table already exists
			if (connection.tableExists(ExternalLink.class.getName()))
				return;
		} catch (SQLException sqle) {
			log.fatal("Could not get table names to safely create external links table.", sqle);
			throw new CollaboratorDatabaseException(sqle);
		}
		try {
			engine.getImplData().createDataClass(ExternalLink.class.getName() + "Data", databaseVersion);
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
		//move the old bug-tracking integration settings (pattern and url with BUGID) into an external link, replacing BUGID with $1
		String bugPattern = (String) executeMetaDataQueryScalar(connection.getConnection(), "System", "bugid_from_comment", "metadatavaluestring", null);
		String bugUrl = (String) executeMetaDataQueryScalar(connection.getConnection(), "System", "bug_url", "metadatavaluestring", null);
		// The link is only created when both the comment pattern and the URL are set; if either
		// one is missing or empty, no link is made.
		if ((bugPattern != null) && StringUtils.isNotEmpty(bugPattern) && (bugUrl != null) && StringUtils.isNotEmpty(bugUrl)) {
			// BUGID in the old URL becomes $1 so the link URL takes its value from the pattern
			// match, and the link text uses $0.
			bugUrl = StringUtils.replace(bugUrl, "BUGID", "$1");
			engine.externalLinkCreate("Bug-Tracking Integration",
					bugPattern,
					false,
					bugUrl,
					"View issue $0");
		}
	}

	/**
	 * Adds two single-column indexes on the review table, one on creatorId and one on phaseId,
	 * each through quietExecuteAddIndex under its own label.
	 */
	private void createReviewCreatorAndPhaseIndices() {
		IDatabaseDialect dialect = getDatabaseDialect();
		String reviewTable = dialect.getNormalizedTableName("review");
		String addIndexSql = dialect.getSqlAddIndex(reviewTable, "creatorId");
		quietExecuteAddIndex(dialect, addIndexSql, "Review.creatorId");
		addIndexSql = dialect.getSqlAddIndex(reviewTable, "phaseId");
		quietExecuteAddIndex(dialect, addIndexSql, "Review.phaseId");

	}

	/**
	 * Merges user accounts whose logins differ only by leading or trailing spaces into the account
	 * with the shortest raw login, then trims every remaining login. Trimming has to come last:
	 * done first, it would turn the differing logins into exact duplicates before the merge could
	 * find them.
	 */
	private void cleanUpDuplicateLogins() {
		IDatabaseDialect dialect = getDatabaseDialect();
		String userTable = dialect.getNormalizedTableName("user");
		String userPrefix = dialect.getNormalizedTableNameForFields("user");
		String userIdField = dialect.getNormalizedFieldName(userPrefix, "id");
		String userLoginField = dialect.getNormalizedFieldName(userPrefix, "login");

		String trimmedUser1Login = dialect.getSqlTrimFunction("u1." + userLoginField);
		String trimmedUser2Login = dialect.getSqlTrimFunction("u2." + userLoginField);
		String lengthUser1Login = dialect.getSqlLengthFunction("u1." + userLoginField);
		String lengthUser2Login = dialect.getSqlLengthFunction("u2." + userLoginField);

		// Pairs users whose trimmed logins match but whose raw login lengths differ. Because of
		// the strict less-than, two logins of equal length such as " bob" and "bob " are never
		// paired. For example, "bob" with id 5 and "bob " with id 7 yield the row (shorter 5,
		// longer 7).
		String locateIdsQuery = Strings.substitute("SELECT u1.{1} shorter, u2.{1} longer " +
				"FROM {0} u1, {0} u2 " +
				"WHERE {2} = {3} " +
				"AND {4} < {5}" +
				"ORDER BY {5} ASC",
				new String[]{userTable, userIdField,
				trimmedUser1Login, trimmedUser2Login, lengthUser1Login, lengthUser2Login});

		/* Map 'from' user.id to 'to' user.id */
		ResultSetQueryResultIterator queryResults = null;

		try {
			HashSet<Integer> updatedIds = new HashSet<Integer>(30);
			queryResults = executeQuery(connection.getConnection(), dialect.getMaximumLimit(), locateIdsQuery);
			Object[] result = queryResults.read();
			while (result != null) {
				Integer shorter = ((Number) result[0]).intValue();
				Integer longer = ((Number) result[1]).intValue();
				// A longer login can match several shorter ones; the set makes sure each such
				// account is merged only once, into the first partner returned.
				if (!updatedIds.contains(longer)) {
					// References are moved to the kept account before any delete, so no row is
					// left pointing at a removed user.
					updateUserIdForeignKeys(dialect, longer, shorter);
					updatedIds.add(longer);
				}
				result = queryResults.read();
			}

			// Remove the users that have had their foreign keys updated.
			log.info("Removing user accounts that contained duplicate logins.");
			// Deletion waits until the whole result set has been read, so the open iterator is not
			// reading rows of a table that is being changed.
			for (Integer updatedId : updatedIds) {
				String deleteUserQuery = Strings.substitute("DELETE FROM {0} WHERE {1}={2}",
						new String[]{userTable, userIdField, dialect.getIntegerConstant(updatedId)});
				executeQueryIgnoreResult(connection.getConnection(), deleteUserQuery);
			}

		} finally {
			if (queryResults != null) queryResults.close();
		}

		// Trim data from any remaining users:
		log.info("Trimming leading and trailing spaces from remaining user logins");
		String trimmedUserLogin = dialect.getSqlTrimFunction(userLoginField);
		String trimQuery = Strings.substitute("UPDATE {0} SET {1} = {2}",
				new String[]{userTable, userLoginField, trimmedUserLogin});
		executeQueryIgnoreResult(connection.getConnection(), trimQuery);
	}

	/**
	 * Rewrites every stored reference to user fromUser so it points to toUser instead. Plain
	 * foreign-key columns are found through each data class's field metadata, and review events
	 * are handled separately because their reference columns can point at different object types.
	 */
	private void updateUserIdForeignKeys(IDatabaseDialect dialect, Integer fromUser, Integer toUser) {
		String fromId = dialect.getIntegerConstant(fromUser);
		String toId = dialect.getIntegerConstant(toUser);

		for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
			String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
			String sqlTablePrefix = dialect.getNormalizedTableNameForFields(clazz.getName());
			String updateQueryFormat = "UPDATE {0} SET {1} = {2} WHERE {1} = {3}";

			for (DataFieldInfo field : Engine.getFields(clazz)) {
				// Only fields whose validator names the user data class as its foreign key are
				// updated, and only if field.isPresentWhen(39) holds for them.
				if (field.getValidator() != null &&
						field.isPresentWhen(39) &&
						"com.welvitro.ccollab.datamodel.UserData".equals(field.getValidator().foreignKeyClass)) {
					String sqlFieldName = dialect.getNormalizedFieldName(sqlTablePrefix, field.getName());
					String query = Strings.substitute(updateQueryFormat,
							new String[]{sqlTableName, sqlFieldName, toId, fromId});
					executeQueryIgnoreResult(connection.getConnection(), query);
				}
			}

			/*
			 ReviewEventData references users through ref1id/ref2id, depending on the event type.
			*/
			if (clazz.getName().endsWith(".ReviewEventData")) {
				String sqlRef1FieldName = dialect.getNormalizedFieldName(sqlTablePrefix, "ref1id");
				String sqlRef2FieldName = dialect.getNormalizedFieldName(sqlTablePrefix, "ref2id");
				String eventTypeIdFieldName = dialect.getNormalizedFieldName(sqlTablePrefix, "eventtypeid");
				String updateReviewEventDataQueryFormat = "UPDATE " + sqlTableName + " SET  {0} = " + toId +
                        " WHERE {0} = " + fromId + " AND " + eventTypeIdFieldName + "= {1}";

				// A separate UPDATE is issued for each event type and reference slot whose
				// declared type is User; event types with no user reference cause no SQL at all.
				for (EventType eventType : EventType.values()) {
					Class<? extends IHasId> ref1Type = eventType.getRef1Type();
					String eventTypeString = Integer.toString(eventType.getEventTypeId());
					if (ref1Type == User.class) {
						String queryForRefId = Strings.substitute(updateReviewEventDataQueryFormat,
								new String[]{sqlRef1FieldName, eventTypeString});
						executeQueryIgnoreResult(connection.getConnection(), queryForRefId);
					}
					Class<? extends IHasId> ref2Type = eventType.getRef2Type();
					if (ref2Type == User.class) {
						String queryForRefId = Strings.substitute(updateReviewEventDataQueryFormat,
								new String[]{sqlRef2FieldName, eventTypeString});
						executeQueryIgnoreResult(connection.getConnection(), queryForRefId);
					}
				}

			}
		}
	}


	/**
	 * Executes a query and returns an iterator over its results.
	 *
	 * @param connection Specifies the database connection.
	 * @param maxResults maximum number of results to return.
	 * @param query      query to be executed.
	 * @return an iterator over elements in the given result set.
	 */
	protected ResultSetQueryResultIterator executeQuery(Connection connection, int maxResults, String query) {
		if (log.isDebugEnabled()) log.debug("Executing query: " + query);
		IDatabaseDialect dialect = this.connection.getDialect();
		// The caller's limit is capped by the dialect's maximum, so callers that pass
		// getMaximumLimit() get exactly the dialect's maximum number of rows.
		int realMaxResults = Math.min(dialect.getMaximumLimit(), maxResults);
		Statement statement = null;
		try {
			statement = connection.createStatement();
			// The dialect may rewrite the query text to add its own row-limit clause as well as
			// setting the limit on the statement, so the rewritten query is the one executed and
			// reported in errors.
			query = dialect.setMaxRows(statement, query, realMaxResults);
			statement.execute(query);
			ResultSet rs = statement.getResultSet();
			// On success the statement is not closed here; it stays tied to the returned iterator,
			// so callers must close the iterator, as the callers in this class do.
			return new ResultSetQueryResultIterator(rs, dialect);
		} catch (SQLException sqle) {
			this.connection.logSqlError(sqle, query, null);

			// On failure the statement is closed before rethrowing, because no iterator will exist
			// to release it.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					log.warn("Exception closing statement.", e);
				}
			}

			throw new CollaboratorDatabaseException("Exception occurred executing query:\n" + query, sqle);
		}
	}

	/**
	 * Executes a query which returns a single scalar value.
	 *
	 * @param connection   Specifies the database connection.
	 * @param query        query to be executed.
	 * @param defaultValue the default value to be returned in case there is no value returned from the query.
	 * @return an object, single value collected from a query execution.
	 */
	protected Object executeQueryScalar(Connection connection, String query, Object defaultValue) {
		// Only one row is requested, and the iterator is closed in the finally block even when
		// reading the row throws.
		ResultSetQueryResultIterator rs = executeQuery(connection, 1, query);
		try {
			Object[] row = rs.read();
			// The default is returned only when there is no row or the row has no columns; a row
			// whose first value is SQL NULL yields null instead.
			if (row == null || row.length == 0) {
				return defaultValue;
			} else {
				return row[0];
			}
		} finally {
			rs.close();
		}
	}
}
