package com.welvitro.ccollab.database;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	
	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	protected Engine engine;
	protected DatabaseConnection connection;


	/**
	 * Similar to executeQueryScalar, but less code necessary capi-side for retrieving MetadataValue
	 * fields.
	 *
	 * @param databaseConnection Database connection to use
	 * @param category Metadata category
	 * @param title Metadata title
	 * @param rawMdvTable Metadata value table (metadatavalue*)
	 * @param defaultValue Value to be returned if the value could not be retrieved for the fieldID.
	 *
	 * @return The metadata value, or defaultValue.
	 */
	protected Object executeMetaDataQueryScalar(Connection databaseConnection, String category, String title, String rawMdvTable, Object defaultValue) {
		final IDatabaseDialect dialect = connection.getDialect();

		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
		String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
		String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");

		String mdvTable = dialect.getNormalizedTableName(rawMdvTable);
		String mdvTableForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
		String mdvFieldFieldId = dialect.getNormalizedFieldName(mdvTableForFields, "fieldid");
		String mdvFieldValue = dialect.getNormalizedFieldName(mdvTableForFields, "value");

		// The value table is joined to its description through fieldid, and category and title are
		// compared with the dialect's string comparison. If the value cannot be retrieved,
		// defaultValue is returned.
		return executeQueryScalar(databaseConnection,
		        "SELECT mdv." + mdvFieldValue + " FROM " + mdvTable + " mdv, " + mddTable + " mdd" + " WHERE " +
		                "mdd." + mddFieldId + '=' + "mdv." + mdvFieldFieldId +
				        " AND " + dialect.getStringComparisonExpression("mdd." + mddFieldCategory, "=", dialect.getStringConstant(category)) +
				        " AND " + dialect.getStringComparisonExpression("mdd." + mddFieldTitle, "=", dialect.getStringConstant(title)),
		        defaultValue);
	}


	/**
	 * Sets the value column of the metadata value rows (target id 0) whose description has the given category and title.
	 * The MDV row already has to exist for this query to work.
	 *
	 * @param databaseConnection
	 * @param category Metadata category
	 * @param title Metadata title
	 * @param rawMdvTable
	 * @param rawValue Value to set value column of MDV table
	 */
	protected void updateMetaDataValueString(Connection databaseConnection, String category, String title, String rawMdvTable, String rawValue) {
		assert rawMdvTable.equals("metadatavaluestring") || rawMdvTable.equals("metadatavaluestringbig");
		final IDatabaseDialect dialect = connection.getDialect();

		final String tableMDD = dialect.getNormalizedTableName("metadatadescription");
		final String fieldMDDId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		final String fieldMDDTitle = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";
		final String fieldMDDCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";

		final String tableMDV = dialect.getNormalizedTableName(rawMdvTable);
		final String tableMDVForFields = dialect.getNormalizedTableNameForFields(rawMdvTable);
		final String fieldMDVId = dialect.getNormalizedFieldName(tableMDVForFields, "id");
		final String fieldMDVFieldId = dialect.getNormalizedFieldName(tableMDVForFields, "fieldId");
		final String fieldMDVTargetId = dialect.getNormalizedFieldName(tableMDVForFields, "targetId");
		final String fieldMDVValue = dialect.getNormalizedFieldName(tableMDVForFields, "value");

		final String constantTargetId = dialect.getIntegerConstant(0);
		final String constantFieldTitle = dialect.getStringConstant(title);
		final String constantFieldCategory = dialect.getStringConstant(category);
		final String constantFilePattern = dialect.getStringConstant(rawValue);

		// Only rows with target id 0 are selected, and at most 1000000 ids are read.
		final String idQuery = MessageFormat.format("SELECT mdv.{0} FROM {1} mdv, {2} mdd WHERE mdd.{3} = mdv.{4} AND mdd.{5} = {6} and mdv.{7} = {8} AND mdd.{9} = {10}", fieldMDVId, tableMDV,
				tableMDD, fieldMDDId, fieldMDVFieldId, fieldMDDTitle, constantFieldTitle, fieldMDVTargetId, constantTargetId, fieldMDDCategory, constantFieldCategory);

		final List<Integer> ids = QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 1000000, idQuery));

		final String query = MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} IN ( {4} )", tableMDV, fieldMDVValue, constantFilePattern, fieldMDVId,
				StringUtils.join(ids, ','));

		executeQueryIgnoreResult(connection.getConnection(), query);
	}

	/**
	 * This assumes you don't care about the result of the query (just like {@link #executeQueryIgnoreResult(Connection, String)},
	 * except that it takes an array of queries.
	 *
	 * @param connection
	 * @param queries
	 */
	protected void executeQueryIgnoreResult(Connection connection, String[] queries) {
		for (String query : queries) {
			executeQueryIgnoreResult(connection, query);
		}
	}

	protected int executeQueryIgnoreResult(Connection connection, final String query) {
		return executeQueryIgnoreResult(connection, query, false);
	}

	/**
	 * A failure the dialect reports as benign is swallowed and returns -1 instead of an update
	 * count. Any other failure is rethrown as CollaboratorDatabaseException, and when quiet is set
	 * it is logged only at debug level, so the caller must report it.
	 */
	protected int executeQueryIgnoreResult(Connection connection, final String query, boolean quiet) {
		if (log.isDebugEnabled())
			log.debug("Executing: " + query);
		try {
			Statement statement = connection.createStatement();
			// The statement is closed in finally so it is released whether execute succeeds or
			// throws.
			try {
				statement.execute(query);
				return statement.getUpdateCount();
			} finally {
				statement.close();
			}
		} catch (SQLException sqle) {
			if (!this.connection.getDialect().isBenignError(sqle)) {
				if (log.isDebugEnabled() || !quiet) {
					this.connection.logSqlError(sqle, query, null);
				}
				throw new CollaboratorDatabaseException("Exception occurred executing query.", sqle);
			}
			return -1;
		}
	}

	protected String[] getColumnsInTable(Connection connection, String encodedTableName) {
		// A fetch size of 1 is enough because only the column names of the result are read. The
		// iterator is closed in finally to free the result set.
		ResultSetQueryResultIterator iter = executeQuery(connection, 1, "SELECT * FROM " + encodedTableName);
		try {
			return iter.getColumnNames();
		}
		finally {
			iter.close();
		}
	}

	/**
	 * The match is case-insensitive and on the suffix, so a prefixed column such as "mdd_title"
	 * counts as containing "title".
	 */
	protected boolean containsColumn(Connection connection, String encodedTableName, String columnName) {
		String[] columnNames = getColumnsInTable(connection, encodedTableName);
		columnName = columnName.toLowerCase();

		log.debug("scanning columns ending in: " + columnName);
		for (int c = 0; c < columnNames.length; c++) {
			log.debug("column: " + columnNames[c]);
			if (columnNames[c].toLowerCase().endsWith(columnName))
				return true;
		}

		return false;
	}

	/**
	 * Returns true only when the table was created here, and false when it already existed. Both a
	 * failed existence check and a failed creation are logged as fatal and rethrown.
	 */
	protected boolean createNewTable(Class<? extends IEngineObject<?>> dataModelClass, boolean alwaysDropFirst, int databaseVersion) throws CollaboratorDatabaseException {
		// The table is only created if needed.
		try {
			// alwaysDropFirst forces the data class to be created even when the table already
			// exists.
			if (alwaysDropFirst || !connection.tableExists(dataModelClass.getName())) {
				try {
					engine.getImplData().createDataClass(dataModelClass.getName() + "Data", databaseVersion);
					return true;
				} catch (Exception e) {
					log.fatal(e);
					throw new CollaboratorDatabaseException(e);
				}
			}
		} catch (SQLException sqle) {
			log.fatal("Could not get table names to safely create table for " + dataModelClass.getName(), sqle);
			throw new CollaboratorDatabaseException(sqle);
		}
		return false;
	}

	protected <T> void addColumnIfNotAlreadyExists(String simpleTableName, String fieldName, Class<T> dataType, DataValidator validator, T defaultValue) {
		final IDatabaseDialect dialect = connection.getDialect();
		String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
		String sqlFieldNameSqlConfigId = fieldName;

		if (!containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
			// The dialect may need several statements to add a column, and they run in array
			// order.
			String[] sql = dialect.getSqlAddColumn(simpleTableName, sqlFieldNameSqlConfigId, dataType, validator, defaultValue);

			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	protected void deleteColumnIfExists(String simpleTableName, String fieldName) {
		final IDatabaseDialect dialect = connection.getDialect();

		String sqlTableSql = dialect.getNormalizedTableName(simpleTableName);
		String sqlFieldNameSqlConfigId = fieldName;

		if (containsColumn(connection.getConnection(), sqlTableSql, sqlFieldNameSqlConfigId)) {
			String sql = dialect.getSqlDeleteColumn(simpleTableName, sqlFieldNameSqlConfigId);

			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	/**
	 * sqlPattern must contain the literal "{0}", which is replaced by a comma-separated id list.
	 * The ids are split into chunks no larger than the dialect's IN-clause limit, one statement
	 * each; with a limit of 1000, 2500 ids run as three statements of 1000, 1000 and 500. An empty
	 * list runs nothing and returns 0.
	 */
	protected int updateOrDeleteRowsByIds(String sqlPattern, List<Integer> ids) {
		final int maxItemsPerInClause = connection.getDialect().getMaximumItemsForInClause();
		int countUpdatedRows = 0;

		for (List<Integer> idSubList : Lists.partition(ids, maxItemsPerInClause)) {

			if (idSubList.size() > 0) {
				String idList = StringUtils.join(idSubList.iterator(), ",");
				String query = StringUtils.replace(sqlPattern, "{0}", idList);
				countUpdatedRows += executeQueryIgnoreResult(connection.getConnection(), query);
			}

		}

		// This is the sum of the update counts of all the chunk statements.
		return countUpdatedRows;
	}

	/**
	 *
	 * @param minDate minimum date for added changes, may be null.
	 * @return the date constant to use as lower bound of searches on added changes:
	 * Engine.MIN_DATABASE_DATE if minDate is null, otherwise the later of Engine.MIN_DATABASE_DATE
	 * and minDate.
	 */
	protected Date getLowerBoundDate(Date minDate) {
		if (minDate == null) {
			return Engine.MIN_DATABASE_DATE;
		} else {
			return CompareUtils.getLaterDate(Engine.MIN_DATABASE_DATE, minDate);
		}
	}

	/**
	 *
	 * @param maxDate maximum date for added changes, may be null.
	 * @return the date constant to use as upper bound of searches on changes: current time + 2 days
	 * if maxDate is null, otherwise the earlier of Engine.MAX_DATABASE_DATE and maxDate.
	 */
	protected Date getUpperBoundDate(Date maxDate) {
		if (maxDate == null) {
			// two days (in milliseconds) after now
			return UtcDateUtils.UTC(System.currentTimeMillis() + 172800000L);
		} else {
			return CompareUtils.getEarlierDate(Engine.MAX_DATABASE_DATE, maxDate);
		}
	}


	/**
	 * Passing quiet=true keeps the failure from being logged twice, since it is logged here
	 * instead. No failure is rethrown, so the caller always continues; an existing index is
	 * reported at info level only.
	 */
	protected void quietExecuteAddIndex(IDatabaseDialect dialect, String addIndexSql, String indexDescription) {
		try {
			executeQueryIgnoreResult(connection.getConnection(), addIndexSql, true);
		}
		catch (CollaboratorDatabaseException cde) {
			Throwable e = cde.getCause();
			if (dialect.isErrorDuplicateIndexName(e))     // swallow this error type
				log.info("Index already existed: " + indexDescription + ".  Ignoring.");
			else
				log.error("Error creating index: " + indexDescription + ".", e);
		}
	}
}
