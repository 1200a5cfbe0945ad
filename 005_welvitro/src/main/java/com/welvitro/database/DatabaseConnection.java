package com.welvitro.database;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.PreparedStatementDescriptor;
import com.welvitro.database.query.PreparedStatementSqlQueryVisitor;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.SqlQueryVisitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns one wrapped JDBC connection and its dialect; all SQL built here is shaped by that dialect.
 */
public final class DatabaseConnection {

	/**
	 * Wraps a JDBC connection and lets the given dialect prepare it for use.
	 */
	public DatabaseConnection(IDatabaseDialect dialect, Connection connection)
			throws SQLException {
		this(dialect, connection, null);
	}

	/**
	 * As above; with a monitor, every statement is reported to it (QueryExecutionMonitor).
	 */
	public DatabaseConnection(IDatabaseDialect dialect, Connection connection, QueryExecutionMonitor monitor)
			throws SQLException {
		this.dialect = dialect;
		// The connection is wrapped before the dialect sees it, so the dialect's setup also runs
		// through the wrapper.
		this.connection = monitor != null ? new MonitoringConnectionWrapper(monitor, connection)
				: new InstrumentedConnectionWrapper(connection);
		this.dialect.prepareNewConnection(this);
	}

	public IDatabaseDialect getDialect() {
		return dialect;
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Checks whether the database contains a table, retrieving the list of
	 * tables from the database. The table name is automatically normalized.
	 */
	public boolean tableExists(String tableName) throws SQLException {
		// The name is normalized first so it compares equal to the dialect's table list.
		tableName = getDialect().getNormalizedTableName(tableName);
		return dialect.getTables(this).contains(tableName);
	}

	/**
	 * Removes an existing table.
	 */
	public void deleteTable(String tableName) throws SQLException {
		getDialect().deleteTable(this, tableName, false);
	}

	/**
	 * Creates a table in the database from the given field definitions.
	 */
	public void createTable(String tableNameRoot, String tableName,
			DataFieldInfo[] fields, int primaryKey) throws SQLException {
		getDialect().createTable(this, tableNameRoot, tableName, fields,
				primaryKey);
	}

	/**
	 * As above; the built dialects create no Oracle Text indexes, so the search settings
	 * add nothing to the table.
	 */
	public void createTable(String tableNameRoot, String tableName,
			DataFieldInfo[] fields, int primaryKey, SearchSettings searchSettings) throws SQLException {
		createTable(tableNameRoot, tableName, fields, primaryKey);
	}

	/**
	 * Inserts a single row into the database.
	 */
	public Integer insert(String tableNameRoot, String tableName,
			DataFieldInfo[] fields, Object[] values, boolean includingId)
			throws SQLException {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> datas = new ArrayList<String>();
		String primaryKeyField = null;

		for (int f = 0; f < values.length; f++) {
			if (values[f] != null) {
				String fieldName = getDialect().getNormalizedFieldName(
						tableName, fields[f]);
				// The primary key field is set only when the first value is non-null; otherwise it
				// stays null.
				if (f == 0) {
					primaryKeyField = fieldName;
				}

				columns.add(fieldName);
				datas.add(DatabaseUtils.getSqlConstant(dialect, fields[f],
						values[f]));
			}
		}

		String sql = "INSERT INTO " + tableNameRoot + " ( "
				+ StringUtils.join(columns.iterator(), ',') + " ) VALUES ( "
				+ StringUtils.join(datas.iterator(), ',') + " )";

		return executeInsertStatement(tableNameRoot, primaryKeyField, sql,
				includingId);
	}

	/**
	 * Performs a batch insert into a table. All rows should contain the same
	 * number of objects, matching the fields set being inserted. The first
	 * non-null field of the first row is considered to be the primary key.
	 */
	public void insert(String tableNameRoot, String tableName,
			DataFieldInfo[] fields, Object[][] rows) throws SQLException {
		// Columns come from the non-null cells of the first row only, and each row skips its own
		// nulls. Every row must therefore have nulls in the same positions, or values shift into
		// the wrong columns.
		if (rows.length == 0 || rows[0].length == 0)
			return;

		int numRows = rows.length;
		int numFields = rows[0].length;

		StringBuilder preamble = new StringBuilder(numFields * 50);
		preamble.append("INSERT INTO ").append(tableNameRoot).append(" ( ");

		String primaryKeyField = null;
		int colCount = 0;
		for (int f = 0; f < numFields; f++) {
			if (rows[0][f] != null) {
				String fieldName = getDialect().getNormalizedFieldName(
						tableName, fields[f]);
				if (colCount++ > 0) {
					preamble.append(',');
				} else {
					primaryKeyField = fieldName;
				}
				preamble.append(fieldName);
			}
		}
		preamble.append(" ) VALUES ");

		// Without multi-row VALUES, each later row becomes its own INSERT. For example, 3 rows
		// give "INSERT ... VALUES (a);\nINSERT ... VALUES (b);\nINSERT ... VALUES (c)".
		String valueSeparator = getDialect().supportsMultipleValues() ? ","
				: ";\n" + preamble;

		// Capacity is only a size hint; the builder grows as needed.
		StringBuilder sql = new StringBuilder(numRows
				* (valueSeparator.length() + numFields * 10));
		sql.append(preamble);

		for (int r = 0; r < numRows; r++) {
			Object[] rowData = rows[r];

			if (r > 0) {
				sql.append(valueSeparator);
			}

			sql.append('(');
			colCount = 0;
			for (int c = 0; c < numFields; c++) {
				Object cellData = rowData[c];
				if (cellData == null)
					continue;

				if (colCount++ > 0) {
					sql.append(',');
				}

				sql.append(DatabaseUtils.getSqlConstant(dialect, fields[c],
						cellData));
			}
			sql.append(')');
		}

		// Passing true means the dialect runs the insert and no generated key is read.
		executeInsertStatement(tableNameRoot, primaryKeyField, sql.toString(),
				true);
	}

	/**
	 * Updates a row with a given ID in the database.
	 */
	public void update(String tableNameRoot, String tableName,
			DataFieldInfo[] fields, Object[] values, Integer id)
			throws SQLException {
		StringBuilder sql = new StringBuilder(50);
		sql.append("UPDATE " + tableNameRoot + " SET ");

		int setCounter = 0;
		for (int f = 0; f < values.length; f++) {
			if (values[f] != null) {
				if (setCounter++ > 0) {
					sql.append(',');
				}
				sql
						.append(dialect
								.getNormalizedFieldName(dialect
										.getNormalizedTableNameForFields(tableName),
										fields[f].getName()));
				sql.append('=');
				sql.append(DatabaseUtils.getSqlConstant(dialect, fields[f],
						values[f]));
			}
		}

		sql.append(" WHERE "
				+ dialect.getNormalizedFieldName(dialect
						.getNormalizedTableNameForFields(tableName), "id")
				+ '=' + dialect.getIntegerConstant(id));

		executeStatement(sql.toString());
	}

	/**
	 * Deletes a row with a given ID from the database.
	 */
	public void delete(String tableNameRoot, String tableName, Integer id)
			throws SQLException {
		executeStatement("DELETE FROM " + tableNameRoot + " WHERE "
				+ dialect.getNormalizedFieldName(tableName, "id") + "="
				+ dialect.getIntegerConstant(id));
	}

	/**
	 * Executes a query. Values are converted to the query's select types
	 * using the connection's dialect.
	 * 
	 * @param query
	 *            Query to execute
	 * @return list of result rows
	 */
	public List<Object[]> query(int maxResults, Query query) throws SQLException {
		Class<?>[] dataTypes = query.getSelectTypes();

		ResultSetDataIterator dbRows = executeTableIterator(getSql(query),
				maxResults);
		try {
			ArrayList<Object[]> rows = new ArrayList<Object[]>();

			while (dbRows.hasNext()) {
				Object[] row = dbRows.next();
				rows.add(row);
				// dataTypes must have at least as many entries as the result has columns.
				for (int k = 0; k < row.length; k++) {
					row[k] = getDialect().convertSql(row[k], dataTypes[k]);
				}
			}

			return rows;
		} finally {
			dbRows.close();
		}
	}

	/**
	 * Executes raw SQL; values are converted to the given column types using the connection's dialect.
	 */
	public List<Object[]> querySql(int maxResults, String sql, Class<?>[] dataTypes) throws SQLException {
		ResultSetDataIterator dbRows = executeTableIterator(sql, maxResults);
		try {
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			while (dbRows.hasNext()) {
				Object[] row = dbRows.next();
				rows.add(row);
				for (int k = 0; k < row.length; k++) {
					row[k] = getDialect().convertSql(row[k], dataTypes[k]);
				}
			}
			return rows;
		} finally {
			dbRows.close();
		}
	}

	/**
	 * Executes a query using a prepared statement. Values are converted to
	 * the query's select types using the connection's dialect.
	 * 
	 * @param query
	 *            Query to execute
	 * @return list of result rows
	 */
	public List<Object[]> queryPrepared(int maxResults, Query query) throws SQLException {
		PreparedStatementSqlQueryVisitor visitor = new PreparedStatementSqlQueryVisitor(dialect);
		PreparedStatementDescriptor statementDescriptor = visitor.prepare(query);

		String sql = statementDescriptor.getSql();

		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			statementDescriptor.populateStatement( statement );
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
		
		Class<?>[] dataTypes = query.getSelectTypes();

		ResultSetDataIterator dbRows = executeTableIterator(statement,
				maxResults);
		try {
			ArrayList<Object[]> rows = new ArrayList<Object[]>();

			while (dbRows.hasNext()) {
				Object[] row = dbRows.next();
				rows.add(row);
				for (int k = 0; k < row.length; k++) {
					row[k] = getDialect().convertSql(row[k], dataTypes[k]);
				}
			}

			return rows;
		} finally {
			// The statement is closed here and again by dbRows.close; under JDBC the second close
			// has no effect.
			if( statement != null )
				statement.close();
		
			dbRows.close();
		}
	}

	public String getDebugSql(IQueryExpression expr) {
		return getSql(expr);
	}

	private String getSql(IQueryExpression expr) {
		return new SqlQueryVisitor(getDialect()).getSql(expr);
	}

	public List<Object[]> executeTable(String sql, int maxResults)
			throws SQLException {
		if (log.isTraceEnabled())
			log.trace("executeT: " + sql + "    | max=" + maxResults);

		Statement stmt = getConnection().createStatement();

		try {
			// Max rows are applied only for 1..getMaximumLimit(); 0, negative or larger values
			// fetch every row.
			if (maxResults > 0 && maxResults <= dialect.getMaximumLimit())
				sql = dialect.setMaxRows(stmt, sql, maxResults);

			ResultSet rs = stmt.executeQuery(sql);
			try {
				ArrayList<Object[]> results = new ArrayList<Object[]>();
				int numColumns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[numColumns];

					for (int k = 0; k < row.length; k++) {
						row[k] = rs.getObject(k + 1);
					}

					results.add(row);
				}

				return results;
			} finally {
				rs.close();
			}

		} finally {
			stmt.close();
		}
	}

	/**
	 * On success the statement is owned by the returned iterator and the caller must close the
	 * iterator. On failure it is closed here.
	 */
	private ResultSetDataIterator executeTableIterator(String sql,
			int maxResults) throws SQLException {
		if (log.isTraceEnabled())
			log.trace("executeTI: " + sql + "    | max=" + maxResults);

		Statement stmt = getConnection().createStatement();
		try {
			if (maxResults > 0 && maxResults <= dialect.getMaximumLimit())
				sql = dialect.setMaxRows(stmt, sql, maxResults);

			ResultSet rs = stmt.executeQuery(sql);
			return new ResultSetDataIterator(stmt, rs, maxResults);
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
	}

	/**
	 * Same ownership rule as the String overload: the iterator closes the prepared statement, or
	 * it is closed here on failure.
	 */
	private ResultSetDataIterator executeTableIterator(PreparedStatement populatedPreparedStatement,
			int maxResults) throws SQLException {
		try {
			if (maxResults > 0 && maxResults <= dialect.getMaximumLimit()) {
				populatedPreparedStatement.setMaxRows(maxResults);
			}

			ResultSet rs = populatedPreparedStatement.executeQuery();

			return new ResultSetDataIterator(populatedPreparedStatement, rs, maxResults);
		} catch (SQLException e) {
			populatedPreparedStatement.close();
			throw e;
		}
	}

	private static class ResultSetDataIterator {
		private Statement stmt;
		private ResultSet rs;
		private int numColumns;
		private final int maxResults;

		public ResultSetDataIterator(Statement stmt, ResultSet rs,
				int maxResults) throws SQLException {
			this.stmt = stmt;
			this.rs = rs;
			numColumns = rs.getMetaData().getColumnCount();
			this.maxResults = maxResults;
		}

		/**
		 * Closing the statement also closes its current result set under JDBC, so the later
		 * rs.close is a second close.
		 */
		public void close() {
			try {
				stmt.close();
			} catch (SQLException e) {
				getLog()
						.warn("Exception occurred closing statement: ",
								e);
			}
			try {
				rs.close();
			} catch (SQLException e) {
				getLog().warn(
						"Exception occurred closing result set: ", e);
			}
		}

		public boolean hasNext() throws SQLException {
			try {
				// Caps the row count even when the dialect's max-rows limit was not applied.
				if (maxResults > 0 && resultsIterated >= maxResults)
					return false;

				return rs.next();
			} catch (SQLException e) {
				getLog().warn(
						"Exception occurred iterating query result: ", e);
				throw e;
			}
		}

		/**
		 * Throws the SQL error when reading the row fails.
		 */
		public Object[] next() throws SQLException {
			if (maxResults > 0 && resultsIterated >= maxResults)
				throw new NoSuchElementException(
						"Maximum results already reached" + maxResults);

			try {
				Object[] row = new Object[numColumns];

				for (int k = 0; k < row.length; k++) {
					row[k] = rs.getObject(k + 1);
				}

				resultsIterated++;
				return row;
			} catch (SQLException e) {
				getLog().warn(
						"Exception occurred iterating query result: ", e);
				throw e;
			}
		}

		private int resultsIterated = 0;
	}

	public Object[] executeSingleRow(String sql) throws SQLException {
		// Limits the fetch to one row; returns null when no row matches.
		List<Object[]> table = executeTable(sql, 1);
		if (table.size() == 0)
			return null;

		return table.get(0);
	}

	/**
	 * Performs a query string in the base connection that should return a
	 * single value on the top left corner. Note that the value should be
	 * normalized if necessary.
	 */
	public Object executeScalar(String sql, Object defaultValue)
			throws SQLException {
		Object[] row = executeSingleRow(sql);

		// The default covers both no row and a row with no columns.
		if (row == null || row.length == 0)
			return defaultValue;

		return row[0];
	}

	/**
	 * Executes a number of statement strings in the connection. Returns the
	 * number of rows affected by the queries statements.
	 */
	public int executeStatement(String[] sqls) throws SQLException {
		// Stops at the first failing statement; statements already run are not undone here.
		int total = 0;
		for (String sql : sqls) {
			total += executeStatement(sql);
		}

		return total;
	}

	/**
	 * Executes the statement string in the connection. Returns the number of
	 * rows affected by the query.
	 */
	public int executeStatement(String sql) throws SQLException {
		if (log.isTraceEnabled())
			log.trace("executeSTMT: " + sql);

		Statement stmt = getConnection().createStatement();
		try {
			return stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Executes the INSERT statement string in the connection. If the ID is
	 * included, the dialect performs the insert and 0 is returned; otherwise
	 * the key of the inserted row, as reported by the dialect, is returned.
	 */
	public Integer executeInsertStatement(String tableNameRoot,
			String primaryKeyField, String sql, boolean includingId)
			throws SQLException {
		// With includingId the caller already knows the id, so 0 is returned in place of a key.
		if (includingId) {
			dialect.executeInsertWithAutoIncrementId(this, tableNameRoot,
					primaryKeyField, sql);
			return 0;
		}

		if (log.isTraceEnabled())
			log.trace("executeINS: " + sql);

		// The key is read through the still-open statement, before the finally block closes it.
		Statement stmt = getConnection().createStatement();
		try {
			// Drivers that cannot report generated keys through executeUpdate fall back to
			// execute; the dialect then supplies the key.
			if (getDialect().getDriverSupportsExecuteUpdate()) {
				stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				stmt.execute(sql);
			}
			return dialect.getLastKey(this, tableNameRoot, stmt);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Provides a uniformized mechanism for logging SQL exceptions, displaying
	 * the complete error stack.
	 */
	public void logSqlError(SQLException e, Query query) {
		String debugQuery = getDebugSql(query);
		String realQuery = new SqlQueryVisitor(getDialect()).getSql(query);
		logSqlError(e, realQuery, debugQuery);
	}

	/**
	 * Provides a uniformized mechanism for logging SQL exceptions, displaying
	 * the whole stack of exceptions.
	 */
	public void logSqlError(SQLException e, String sqlForm, String generalForm) {
		SQLException eOriginal = e;

		StringBuilder errorMessage = new StringBuilder(400);
		errorMessage
				.append("Exception executing query (SQL State and stack follows):\n\n");
		if (StringUtils.isNotBlank(generalForm))
			errorMessage.append("General form: " + generalForm + "\n\n");
		if (StringUtils.isNotBlank(sqlForm))
			errorMessage.append("SQL form: " + sqlForm);

		// Walks the whole getNextException chain, since drivers may attach several errors to one
		// failure.
		do {
			errorMessage.append("\n\tSQL State: " + e.getSQLState()
					+ "; SQL Error Code: " + e.getErrorCode() + "; Message: "
					+ e.getMessage());
			e = e.getNextException();
		} while (e != null);

		errorMessage.append("\n\tStack: ");
		// loggingErrors chooses warn or trace; the message is always built.
		if (loggingErrors)
			getLog().warn(errorMessage, eOriginal);
		else
			getLog().trace(errorMessage, eOriginal);
	}

	public static final Log getLog() {
		return log;
	}

	public void setLoggingSqlErrors(boolean loggingErrors) {
		this.loggingErrors = loggingErrors;
	}

	/**
	 * "Normal" table names are strict: a letter followed by one or more
	 * letters or underscores, in any case.
	 */
	static boolean isNormalTableName(String tableName) {
		// Null or empty names are rejected before matching.
		if (StringUtils.isEmpty(tableName))
			return false;

		return patternNormalTableName.matcher(tableName).matches();
	}

	private boolean loggingErrors = true;
	private IDatabaseDialect dialect;
	private Connection connection;

	/**
	 * Needs at least two characters: "a" and "a1" fail, "ab_c" matches.
	 */
	private static final java.util.regex.Pattern patternNormalTableName = java.util.regex.Pattern
			.compile("[a-z][a-z_]+", Pattern.CASE_INSENSITIVE);

	private static final Log log = LogFactory.getLog(DatabaseConnection.class);
}
