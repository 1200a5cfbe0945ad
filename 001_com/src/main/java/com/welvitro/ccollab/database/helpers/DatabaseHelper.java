/*
 * Static helpers that run raw SQL through a DatabaseConnection, letting its dialect supply row
 * limits, name normalization, schema statements and error classification. executeQuery is the read
 * path: it opens a statement and hands back an iterator over the live result set, and the scalar
 * and column lookups build on it. Schema helpers read column names with a one-row SELECT before
 * issuing dialect-generated ALTER statements through executeQueryIgnoreResult, which returns
 * update counts and turns benign errors into -1. The date helpers clamp search ranges to
 * engine-wide bounds.
 */
package com.welvitro.ccollab.database.helpers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.database.ResultSetQueryResultIterator;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseHelper {
	private static final Log log = LogFactory.getLog(DatabaseHelper.class);

	/**
	 * On success the statement is left open because the returned iterator reads from its result
	 * set; callers in this class close the iterator with try-with-resources.
	 */
	public static ResultSetQueryResultIterator executeQuery(DatabaseConnection databaseConnection, int maxResults, String query) {
		if (log.isDebugEnabled())
			log.debug("Executing query: " + query);

		IDatabaseDialect dialect = databaseConnection.getDialect();
		// The caller's limit is capped by the dialect's: with a dialect maximum of 1000, a
		// maxResults of 5 stays 5, while Integer.MAX_VALUE becomes 1000.
		final int realMaxResults = Math.min(dialect.getMaximumLimit(), maxResults);

		Statement statement = null;
		Connection connection = databaseConnection.getConnection();
		try {
			statement = connection.createStatement();
			// The dialect may rewrite the query, for example to add a limit clause, so the
			// rewritten text is what gets executed and what is logged on failure.
			query = dialect.setMaxRows(statement, query, realMaxResults);
			statement.execute(query);
			ResultSet rs = statement.getResultSet();
			return new ResultSetQueryResultIterator(rs, dialect);
		} catch (SQLException sqle) {
			databaseConnection.logSqlError(sqle, query, null);
			// The statement is closed only on failure; closing it on success would invalidate the
			// result set handed to the iterator.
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
	 * Only the first row is read; no row or an empty row yields defaultValue, but a first column
	 * that is SQL NULL comes back as its stored value rather than the default.
	 */
	public static Object executeQueryScalar(DatabaseConnection databaseConnection, String query, Object defaultValue) {
		try (ResultSetQueryResultIterator rs = executeQuery(databaseConnection, 1, query)) {
			Object[] row = rs.read();
			if(row == null || row.length == 0) {
				return defaultValue;
			} else {
				return row[0];
			}
		}
	}

	/**
	 * Returns the JDBC update count, which is -1 when the statement produced a result set. An
	 * error the dialect deems benign also yields -1 without throwing; other errors are rethrown,
	 * and logged unless quiet is set and debug logging is off.
	 */
	public static int executeQueryIgnoreResult(DatabaseConnection databaseConnection, String query, boolean quiet) {
		if (log.isDebugEnabled())
			log.debug("Executing: " + query);
		try {
			Connection sqlConnection = databaseConnection.getConnection();
			try (Statement statement = sqlConnection.createStatement()) {
				statement.execute(query);
				return statement.getUpdateCount();
			}
		} catch (SQLException sqle) {
			if (!databaseConnection.getDialect().isBenignError(sqle)) {
				// Don't log the error for queries the caller explicitly says can fail
				if (log.isDebugEnabled() || !quiet)
					databaseConnection.logSqlError(sqle, query, null);
				throw new CollaboratorDatabaseException("Exception occurred executing query.", sqle);
			} else {
				return -1;
			}
		}
	}

	/**
	 * Runs the statements in order and stops at the first non-benign failure; statements already
	 * executed are not undone here.
	 */
	public static void executeQueryIgnoreResult(DatabaseConnection databaseConnection, String[] queries) {
		for (String query : queries)
			executeQueryIgnoreResult(databaseConnection, query);
	}

	public static int executeQueryIgnoreResult(DatabaseConnection databaseConnection, String query) {
		return executeQueryIgnoreResult(databaseConnection, query, false);
	}

	/**
	 * A one-row SELECT is used only to read result metadata, so it yields the column names even
	 * for an empty table.
	 */
	public static String[] getColumnsInTable(DatabaseConnection databaseConnection, String rawTableName) {
		IDatabaseDialect dialect = databaseConnection.getDialect();
		String normalizedTableName = dialect.getNormalizedTableName(rawTableName);
		try (ResultSetQueryResultIterator iter = executeQuery(databaseConnection, 1, "SELECT * FROM " + normalizedTableName)) {
			return iter.getColumnNames();
		}
	}

	/**
	 * The field name is normalized against the dialect's table-name-for-fields form, which may
	 * differ from the plain normalized table name, and then matched case-insensitively.
	 */
	public static boolean containsColumn(DatabaseConnection databaseConnection, String rawTableName, String rawFieldName) {
		String[] columnNames = getColumnsInTable(databaseConnection, rawTableName);
		IDatabaseDialect dialect = databaseConnection.getDialect();
		String tableNameForFields = dialect.getNormalizedTableNameForFields(rawTableName);
		String normalizedFieldName = dialect.getNormalizedFieldName(tableNameForFields, rawFieldName);
		log.debug("scanning columns for: " + normalizedFieldName);

		for (String name : columnNames) {
			log.debug("column: " + name);
			if (normalizedFieldName.equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;

	}

	public static boolean createNewTable(DatabaseConnection databaseConnection, IEngineImplementationDataStore dataStore, Class<? extends IEngineObject<?>> dataModelClass, boolean alwaysDropFirst, int databaseVersion) 
			throws CollaboratorDatabaseException {
		return createNewTable(databaseConnection, dataStore, dataModelClass, alwaysDropFirst, databaseVersion, null);
	}
	
	/**
	 * Returns false, without creating anything, when the table exists and alwaysDropFirst is
	 * false. Otherwise the existence check is skipped and createDataClass runs with the class name
	 * plus the suffix "Data", returning true on success.
	 */
	public static boolean createNewTable(DatabaseConnection databaseConnection, IEngineImplementationDataStore dataStore, Class<? extends IEngineObject<?>> dataModelClass, 
			boolean alwaysDropFirst, int databaseVersion, SearchSettings searchSettings) 
			throws CollaboratorDatabaseException {
		try {
			if (!alwaysDropFirst) {
				if (databaseConnection.tableExists(dataModelClass.getName()))
					return false;
			}
		} catch (SQLException sqle) {
			log.fatal("Could not get table names to safely create table for " + dataModelClass.getName(), sqle);
			// A failure while checking for the table is fatal here, since creating without knowing
			// it is absent could clash with existing data.
			throw new CollaboratorDatabaseException(sqle);
		}

		try {
			dataStore.createDataClass(dataModelClass.getName() + "Data", databaseVersion, searchSettings);
		} catch (Exception e) {
			log.fatal(e);
			// Any failure from the data store, checked or not, is logged and wrapped so callers
			// see a single exception type.
			throw new CollaboratorDatabaseException(e);
		}

		return true;
	}

	public static <T> void addColumnIfNotAlreadyExists(DatabaseConnection databaseConnection, String rawTableName, String rawFieldName, Class<T> dataType,
			DataValidator validator, T defaultValue) {
		IDatabaseDialect dialect = databaseConnection.getDialect();
		if (!containsColumn(databaseConnection, rawTableName, rawFieldName)) {
			// The dialect may need several statements to add a column with its validator and
			// default, so they run in order.
			String[] sql = dialect.getSqlAddColumn(rawTableName, rawFieldName, dataType, validator, defaultValue);
			executeQueryIgnoreResult(databaseConnection, sql);
		}
	}

	public static void deleteColumnIfExists(DatabaseConnection databaseConnection, String rawTableName, String rawFieldName) {
		IDatabaseDialect dialect = databaseConnection.getDialect();
		if (containsColumn(databaseConnection, rawTableName, rawFieldName)) {
			String sql = dialect.getSqlDeleteColumn(rawTableName, rawFieldName);
			executeQueryIgnoreResult(databaseConnection, sql);
		}
	}

	/**
	 * Ids are split to respect the dialect's IN-clause limit: 2500 ids with a limit of 1000 give
	 * three queries of 1000, 1000 and 500 ids, each with "{0}" replaced by a comma-separated list,
	 * and their update counts are summed. An empty list runs nothing and returns 0.
	 */
	public static int updateOrDeleteRowsByIds(DatabaseConnection databaseConnection, String sqlPattern, List<Integer> ids) {
		int maxItemsPerInClause = databaseConnection.getDialect().getMaximumItemsForInClause();
		int countUpdatedRows = 0;
		for (List<Integer> idSubList : Lists.partition(ids, maxItemsPerInClause)) {
			if (idSubList.size() > 0) {
				String idList = StringUtils.join(idSubList.iterator(), ",");
				String query = StringUtils.replace(sqlPattern, "{0}", idList);
				countUpdatedRows += executeQueryIgnoreResult(databaseConnection, query);
			}
		}
		return countUpdatedRows;
	}

	/**
	 * Get the lower-bound (minimum) Date to be used for date field searches in queries. If the supplied minDate is null return the overall engine-wide minimum date,
	 * otherwise return whichever one of these is later in time.
	 * 
	 * @param minDate
	 *            The minimum-date to apply to a search
	 * @return The actual minimum-date for the search
	 */
	public static java.util.Date getLowerBoundDate(java.util.Date minDate) {
		// A null minimum means no caller bound, so the engine-wide minimum applies.
		if (minDate == null)
			return Engine.MIN_DATABASE_DATE;

		return CompareUtils.getLaterDate(Engine.MIN_DATABASE_DATE, minDate);
	}

	/**
	 * Get the upper-bound (maximum) Date to be used for date field searches in queries. If the supplied maxDate is null return current system time + 2 days,
	 * otherwise return whichever of maxDate and the overall engine-wide maximum date is earlier in time.
	 * 
	 * @param maxDate
	 *            The maximum-date to apply to a search
	 * @return The actual maximum-date for the search
	 */
	public static java.util.Date getUpperBoundDate(java.util.Date maxDate) {
		// A null maximum is not clamped to the engine-wide maximum; only a supplied date is
		// compared against it.
		if (maxDate == null)
			return UtcDateUtils.UTC(System.currentTimeMillis() + 172800000L); // 48 hours in milliseconds

		return CompareUtils.getEarlierDate(Engine.MAX_DATABASE_DATE, maxDate);
	}

	/**
	 * Runs quietly so an index that already exists is logged at info rather than as an SQL error;
	 * other failures are logged but not rethrown, and benign errors return without an exception.
	 */
	public static void quietExecuteAddIndex(DatabaseConnection databaseConnection, String addIndexSql, String indexDescription) {
		IDatabaseDialect dialect = databaseConnection.getDialect();
		try {
			executeQueryIgnoreResult(databaseConnection, addIndexSql, true);
		} catch (CollaboratorDatabaseException cde) {
			Throwable e = cde.getCause();
			if (dialect.isErrorDuplicateIndexName(e))
				log.info("Index already existed: " + indexDescription + ".  Ignoring.");
			else
				log.error("Error creating index: " + indexDescription + ".", e);
		}
	}

	public static void removeColumnIndex(DatabaseConnection databaseConnection, String tableRawName, String columnName) {
		IDatabaseDialect dialect = databaseConnection.getDialect();
		// The index name is derived by the dialect from the table and column, so it must match the
		// name used when the index was created.
		String indexName = dialect.getNormalizedIndexName(tableRawName, columnName);
		dialect.dropIndexIfExists(databaseConnection, tableRawName, indexName);

	}
}
