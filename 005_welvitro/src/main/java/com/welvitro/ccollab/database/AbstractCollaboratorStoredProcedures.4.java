package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.collections.Pair;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds report and view SQL as strings, with every table name and constant passed through the
 * connection's dialect.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {

    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

    // Handle that is used for accessing the database.
    protected DatabaseConnection connection;

    protected Engine engine;

    //
    // Report view recreation methods.
    //

	/** Centralizes logic shared by view refreshing methods that expose custom fields as view columns. */
	private void refreshViewMetaData(String viewName, String tableNameRoot, String tableName, String[] categories, boolean onlyActive, boolean compatibleColumnNames) {
		IDatabaseDialect dialect = connection.getDialect();
		final String metadatadescriptionTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");
	    // The object id column is "<tableName>_id" qualified by tableNameRoot. For example,
	    // tableName "review" gives tableNameRoot.review_id.
	    final String objectIdField = tableName + "_id";
	    final String fullObjectIdField = tableNameRoot + '.' +  objectIdField;


	    // Read in 'meta-data' for requested category (e.g., get a list of currently defined Participant Fields)
	    ArrayList<Object[]> metadata = new ArrayList<Object[]>();
	    StringBuilder query = new StringBuilder("SELECT " + mddFieldTable + "_id, " + mddFieldTable + "_title, " + mddFieldTable + "_type");
	    query.append(" FROM "+ metadatadescriptionTable +" WHERE ( ");
	    // Categories are OR-ed, so fields from any listed category become columns.
	    for (int k=0; k<categories.length; k++) {
	    	if (k > 0) query.append(" OR ");
	    	query.append("" + mddFieldTable + "_category=").append(dialect.getStringConstant(categories[k]));
	    }
	    query.append(')');
	    // When onlyActive is set, rows whose _seq equals 99999 are left out. Ordering by _seq
	    // fixes the left-to-right column order of the view.
	    if (onlyActive) query.append(" AND " + mddFieldTable + "_seq<>").append(dialect.getIntegerConstant(99999));
	    query.append(" ORDER BY " + mddFieldTable + "_seq");

	    final ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), 100, query.toString());
	    try {
	    	// On an IOException the list stays empty, and the view is still recreated with only
	    	// the object id column.
	    	metadata.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
	    } catch (IOException e) {
	    	log.error("Exception loading meta-data info for view refreshing", e);
	    }


	    // Iterate over all virtual fields to gather the list of left outer joins to meta-data that need to be made to build a view
	    StringBuilder select = new StringBuilder("SELECT " + fullObjectIdField);
	    StringBuilder from   = new StringBuilder(" FROM " + tableNameRoot);

		int counter = 0;
		for (Object[] row : metadata) {
			Number metaId = (Number) row[0];
			String metaTitleRaw = (String) row[1];
		    final MetaDataDescription.Type metaType = MetaDataDescription.Type.fromDatabaseChar(row[2].toString().charAt(0));
		    // The counter also advances for skipped types, so aliases may have gaps (meta1,
		    // meta3). They stay unique, which is all the joins need.
		    final String metaTableAlias = "meta" + (++counter);
		    final String metaTitle;
		    // Id-based names such as custom_id_12 stay the same when a field's title changes.
		    // Otherwise the escaped title is the column name.
		    if (compatibleColumnNames) {
		    	metaTitle = "custom_id_" + metaId;
		    } else {
		    	metaTitle = dialect.getEscapedDatabaseObjectName(metaTitleRaw);
		    }
			// Each type's values live in their own table, chosen through its underlying data model
			// class.
			final String metaValueTable = dialect.getNormalizedTableName(MetaDataDescription.UnderlyingType.get(metaType).getDataModelValueClass().getName());
			final boolean translateValueAsSelectItem;
			switch (metaType) {
			// Meta-data with singular values; just join table and use the single row value
			case INTEGER:
			case STRING:
			case STRINGBIG:
			case CHARACTER:
			case DATE:
				translateValueAsSelectItem = false;
				break;
			case SELECTION:
				translateValueAsSelectItem = true;
				break;
			// Meta-data that has multiple values; can't be represented in a simple view
			case MULTI_SELECTION:
				// A multi-selection field has several value rows per object, so joining it would
				// repeat the object's row once per value.
				continue;
			// Don't have a table reference for this meta-data type, indicate an error occurred
			default:
				log.error("Don't have meta-data table reference for type: " + metaType);
				continue;
			}

			// Column and join are appended only after the switch, so a skipped type adds neither.
			select.append(',');
			final String metaTableFieldValue = metaTableAlias + '.' + metaValueTable + "_value";
			if (translateValueAsSelectItem) {
				appendSqlConvertSelectItemIdToTitle(select, metaTableFieldValue, metaId.intValue());
			} else {
				select.append(metaTableFieldValue);
			}
			select.append(" AS ").append(metaTitle);
			// The outer join keeps objects that have no value for this field; their column is
			// null. Matching on both _targetid and _fieldid gives at most one value row per field
			// for single-valued types.
			from.append(" LEFT OUTER JOIN ").append(metaValueTable).append(' ').append(metaTableAlias).
				append(" ON ( ").append(fullObjectIdField).append('=').append(metaTableAlias).append('.').append(metaValueTable).append("_targetid AND ").
				append(metaTableAlias).append('.').append(metaValueTable).append("_fieldid=").append(metaId).append(')');
		}

		// The assembled select has no ORDER BY, which recreateView requires.
		recreateView(viewName, select.append(from).toString());
	}

	/** Creates the given view of participant custom field values for the given custom field type. */
	private void refreshParticipantValuesView(String viewName, MetaDataDescription.Type metaDataType) {
		final IDatabaseDialect dialect = connection.getDialect();
		final DialectTable customField = new DialectTable(dialect, MetaDataDescription.class);
		final boolean isSelect;

		String fieldTypeFilter = "";
		switch (metaDataType) {
			case STRING:
			case STRINGBIG:
				isSelect = false;
				// Only fields whose stored type code equals this type's code are included.
				fieldTypeFilter = dialect.getStringComparisonExpression(customField.getField("type"), "=", dialect.getStringConstant(metaDataType.getDatabaseChar().charValue()));
				break;
			case SELECTION:
			case MULTI_SELECTION:
				// Both selection codes share one view, and their stored value is an item id that
				// is turned into a title below.
				isSelect = true;
				// Match either selection type code.
				List<String> codes = Arrays.asList(	MetaDataDescription.Type.MULTI_SELECTION.getDatabaseChar().toString(),
													MetaDataDescription.Type.SELECTION.getDatabaseChar().toString());
				fieldTypeFilter = dialect.getSqlInStrings(customField.getField("type"), codes);
				break;
			default:
				isSelect = false;	// for compiler
				log.error("Unknown or null metaDataType in refreshParticipantValuesView(). Not creating view.");
				return;
		}

		final DialectTable assignment = new DialectTable(dialect, Assignment.class);
		final DialectTable review = new DialectTable(dialect, Review.class);
		final DialectTable valueTable = new DialectTable(dialect, MetaDataDescription.UnderlyingType.get(metaDataType).getDataModelValueClass());
		valueTable.setAlias("valueTable");
		final String moreTables;
		final String value;

		if (!isSelect) {
			value = valueTable.get("value");
			moreTables = "";
		} else {
			DialectTable item = new DialectTable(dialect, MetaDataSelectItem.class);
			item.setAlias("item");

			value = item.get("title");
			// Maps the stored item id to the item's title. The outer join leaves the title null
			// when no item matches.
			moreTables = " LEFT OUTER JOIN "+item+" "+item.getAlias()+" ON " + valueTable.get("value") + "=" + item.get("id");
		}

		// Exactly one description must match; with none or several the view is not touched. Its id
		// is the field whose values form the template-to-field map.
		List<MetaDataDescription> results = engine.metaDataDescriptionsFind(false, 2, "TemplateCustomFields", "ParticipantFields");
		if (results.size() < 1) {
			log.error("Could not find map from Participant Custom Fields to Review Templates.  Skipping view creation.");
			return;
		} else if (results.size() > 1) {
			log.error("Found too many Participant custom Fields!?");
			return;
		}
		MetaDataDescription participantFieldsForTemplate = results.get(0);
		Integer mappingFieldId = participantFieldsForTemplate.getId();

		// The integer values of the mapping field link a review template (targetId) to a
		// participant custom field id (value). Joining through them limits each review to the
		// fields of its own template.
		DialectTable fieldToReview = new DialectTable(dialect, "metadatavalueinteger");
		fieldToReview.setAlias("fieldToReview");
		// Yields one row per assignment and template participant field. The outer join on values
		// keeps fields a participant never filled in, with a null value.
		final StringBuilder sql = Strings.build(new StringBuilder(),
			"SELECT"," ",
				assignment.get("reviewId")," reviewId"
				,",",customField.get("title")," fieldName"
				,",",assignment.get("userId")," userId"
				,",",value," value"
				," FROM"," ",assignment," INNER JOIN ",review," ON ",review.getField("id"),"=",assignment.get("reviewId")
				," INNER JOIN ",fieldToReview," ",fieldToReview.getAlias()," ON ",fieldToReview.get("fieldId"),"=",dialect.getIntegerConstant(mappingFieldId)," AND ",fieldToReview.get("targetId"),"=",review.get("customFieldTemplateId")
				," INNER JOIN ",customField," ON ",customField.get("id"),"=",fieldToReview.get("value")," AND ",fieldTypeFilter						// this is the custom fields
				," LEFT OUTER JOIN ",valueTable," ",valueTable.getAlias()," ON ",valueTable.get("fieldId"),"=",customField.get("id")		// this is the custom field values
						," AND ",valueTable.get("userId"),"=",assignment.get("userId")
						," AND ",valueTable.get("targetId"),"=",assignment.get("reviewId")
				,moreTables
				);
		recreateView(viewName, sql.toString());
	}

	/**
	 * Recreates a view from the given select clause, if the database supports views.
	 * The select clause must not contain an ORDER BY clause.
	 */
	protected void recreateView(String viewName, String selectClause) {
		if (!databaseSupportsViews()) return;
		// A view rejected here is only logged and left as it was.
		if (selectClause.toLowerCase().indexOf(" order by ") >= 0) {
			log.error("Not allowed to use `ORDER BY` clauses when creating views.");
			return;
		}

		// Failure is logged and swallowed, so callers carry on without the view.
		try {
			connection.getDialect().createView(connection, viewName, selectClause);
		} catch (SQLException e) {
			log.info("Had error attempting to (re)create database views.  Not critical; continuing anyway.  Error follows.");
			connection.logSqlError(e, null, null);
		}
	}

	/** Determine if database supports views by asking the MetaData of the connection. */
	private boolean databaseSupportsViews() {
		try {
			final DatabaseMetaData metadata = connection.getConnection().getMetaData();
			final ResultSet tableTypes = metadata.getTableTypes();
			try {
				while (tableTypes.next()) {
					final String tableType = tableTypes.getString(1);
					if (log.isDebugEnabled()) log.debug("Supported table type found: " + tableType);
					// Exact, case-sensitive match on the JDBC table type name "VIEW".
					if ("VIEW".equals(tableType)) {
						if (log.isDebugEnabled()) log.debug("Views are supported.");
						return true;
					}
				}
			} finally {
				// Runs before the early return above, so the result set is closed on every path.
				tableTypes.close();
			}
		} catch (SQLException sql) {
			// An unreadable capability is treated as no view support, so recreateView silently
			// does nothing.
			log.warn("Could not determine if views are supported. Assuming not.");
			return false;
		}

		if (log.isDebugEnabled()) log.debug("Database does not support views.");
		return false;
	}

	/** Appends a SQL CASE expression that maps select-item ids of the given custom field to their titles. */
	private void appendSqlConvertSelectItemIdToTitle(StringBuilder sql, String sqlMetaDataId, int categoryId) {
		IDatabaseDialect dialect = connection.getDialect();
		final String itemt = dialect.getNormalizedTableName("metadataselectitem");
		final String itemf = dialect.getNormalizedTableNameForFields("metadataselectitem");

		ArrayList<Object[]> items = new ArrayList<Object[]>(200);
		final String query = Strings.substitute("SELECT {0}_id, {0}_title FROM {1} WHERE {0}_fieldid={2}",
				new String[] { itemt + "." + itemf, itemt, dialect.getIntegerConstant(categoryId) });
		// categoryId is matched against the items' _fieldid, so it must be the custom field's id.
		final ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), 10000, query);
		try {
			items.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
		} catch (IOException e) {
			log.error("Exception loading meta-data info for view refreshing", e);
		}

		// Only items with a positive id and a non-empty title become CASE branches
		ArrayList<Pair<String, String>> ifThenList = new ArrayList<Pair<String, String>>(items.size());
		for (Object[] row : items) {
			Object key = row[0];
			Object value = row[1];
			if (key != null && value != null) {
				Integer keyInteger = MetaDataObject.getDropDownValueAsId(key.toString());
				String valueString = value.toString();
				if (keyInteger != null && keyInteger.intValue() > 0 && StringUtils.isNotEmpty(valueString)) {
					ifThenList.add(new Pair<String, String>(dialect.getIntegerConstant(keyInteger.intValue()), dialect.getStringConstant(valueString)));
				}
			}
		}
		// Ids without a branch fall through to 'N/A'. For example, items 3 'High' and 5 'Low' give
		// branches 3 to 'High' and 5 to 'Low', and any other id gives 'N/A'.
		sql.append(dialect.getSqlCaseFunction(sqlMetaDataId, ifThenList, dialect.getStringConstant("N/A")));
	}

	public ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		final String stateTable = dialect.getNormalizedTableName("appstate");
		final String stateField = dialect.getNormalizedTableNameForFields("appstate");
		final String stateId = stateTable + '.' + stateField + "_id";
		final String stateTimestamp = stateTable + '.' + stateField + "_snapshot";
		final String stateNumUsersLoggedIn = stateTable + '.' + stateField + "_nusersloggedin";
		final String stateNumUsersActivePastMonth = stateTable + '.' + stateField + "_nuserspastmonth";

		String sqlStartDate = dialect.getDatetimeConstant(getLowerBoundDate(startDate));
		String sqlEndDate = dialect.getDatetimeConstant(getUpperBoundDate(endDate));

	    StringBuilder sql = new StringBuilder(200);
	    sql.append("SELECT ").append(stateTimestamp).append(',').append(stateNumUsersLoggedIn).append(',').append(stateNumUsersActivePastMonth);
	    sql.append(" FROM ").append(stateTable);
	    sql.append(" WHERE ").append(stateTimestamp).append(" BETWEEN ").append(sqlStartDate).append(" AND ").append(sqlEndDate);
	    sql.append(" ORDER BY ").append(stateId);

	    // The caller owns the returned stream and must close it, which closes the underlying
	    // query. A limit of 0 is passed here, unlike the dialect maximum used by the other
	    // reports.
	    final IQueryResultStream resultStream = executeQuery(connection.getConnection(), 0, sql.toString());
		return new ITypedInputStream<ApplicationStateLogEntry>() {
			public ApplicationStateLogEntry read() throws IOException {
				Object[] row = resultStream.read();
				// A null row marks the end of results and is passed on as null.
				if (row == null) return null;
				return new ApplicationStateLogEntry(row);
			}

			public void close() throws IOException {
				resultStream.close();
			}
		};
	}

	public IQueryResultStream queryReportChangesList(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ");
		sql.append(" c.changelist_scmidentifier AS scmid, ");
		sql.append(" c.changelist_date AS ").append(dialect.getEscapedDatabaseObjectName("date")).append(", ");
		sql.append(" c.changelist_comment AS ").append(dialect.getEscapedDatabaseObjectName("comment")).append(", ");
		sql.append(" c.changelist_id ");
		sql.append("FROM ");
		sql.append(" changelist c ");
		sql.append("WHERE ");
		// The start date is exclusive and the end date inclusive, so back-to-back ranges never
		// count a row twice.
		sql.append(" c.changelist_date > ").append(dialect.getDateConstant(startDate)).append(' ');
		sql.append(" AND ");
		sql.append(" c.changelist_date <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY c.changelist_id");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	public IQueryResultStream queryReportDefectList(Date startDate, Date endDate) {
		IDatabaseDialect dialect = connection.getDialect();
		StringBuilder sql = new StringBuilder(100);
		final String reviewTable = dialect.getNormalizedTableName("review");
		final String userTable = dialect.getNormalizedTableName("user");
		final String versionTable = dialect.getNormalizedTableName("version");
		sql.append("SELECT ");
		sql.append(" d.defect_id AS id, ");
		sql.append(" d.defect_createdon AS creation_date, ");
		sql.append(" r.review_id AS review_id, ");
		sql.append(" u.user_name, ");
		sql.append(" u.user_email, ");
		sql.append(" d.defect_text AS defect_text, ");
		sql.append(" v.version_filepath AS version_path ");
		sql.append("FROM ");
		sql.append(" defect d ");
		sql.append(" INNER JOIN ").append(userTable).append(" u ON u.user_id = d.defect_userid ");
		sql.append(" INNER JOIN ").append(reviewTable).append(" r ON r.review_id = d.defect_reviewid ");
		// Outer join so defects with no file version are still listed, with a null path.
		sql.append(" LEFT OUTER JOIN ").append(versionTable).append(" v ON d.defect_versionid = v.version_id ");
		sql.append("WHERE ");
		// Same half-open range as the changelist report: after startDate, up to and including
		// endDate.
		sql.append(" d.defect_createdon > ").append(dialect.getDateConstant(startDate)).append(" AND ");
		sql.append(" d.defect_createdon <= ").append(dialect.getDateConstant(endDate)).append(' ');
		sql.append("ORDER BY d.defect_id ");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}

	public IQueryResultStream queryReportReviewActivityOverTime(Date startDate, Date endDate, Integer userId) {
		final int SECONDS_IN_TIME_BUCKET = 60*60; // 1-hour time-granularity on the buckets (and therefore report too)
		IDatabaseDialect dialect = connection.getDialect();
		final String activityTable = dialect.getNormalizedTableName("activity");
		final String activityField = dialect.getNormalizedTableNameForFields("activity");
		final String activityStart = activityTable + '.' + activityField + "_startsecs";
		final String activityUserId = activityTable + '.' + activityField + "_userid";

		// A user may have several activity entries in the same bucket but must be counted once, so this takes two steps:
		// first the distinct (bucket, user) pairs, then the number of users per bucket.
		String timeBucket = dialect.getSqlRoundFunction(activityStart + '/' + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET));
		StringBuilder queryUsersInBuckets = new StringBuilder(300);
		queryUsersInBuckets.append("SELECT DISTINCT ").append(timeBucket).append(" AS hourbucket, ").append(activityUserId).append(" AS userid ");
		// A constant true condition lets each optional filter start with AND.
		queryUsersInBuckets.append(" FROM ").append(activityTable).append(" WHERE ").append(dialect.getSqlConstantTrue());
		// A null startDate, endDate or userId removes that filter. Both date bounds are inclusive
		// here.
		if (startDate != null) queryUsersInBuckets.append(" AND ").append(activityStart).append(">=").append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(startDate)));
		if (endDate != null)   queryUsersInBuckets.append(" AND ").append(activityStart).append("<=").append(dialect.getLongConstant(DatabaseUtils.convertDateToUnixSeconds(endDate)));
		if (userId != null)    queryUsersInBuckets.append(" AND ").append(activityUserId).append("=").append(dialect.getIntegerConstant(userId.intValue()));

		final String timeBucketSecs = "b.hourbucket * " + dialect.getIntegerConstant(SECONDS_IN_TIME_BUCKET);
		// Each row holds the bucket's start in seconds and its count of distinct users, in time
		// order.
		final String queryNumUsersPerBucket = "SELECT " + timeBucketSecs + ", COUNT(b.userid) FROM (" + queryUsersInBuckets + ") b GROUP BY b.hourbucket ORDER BY b.hourbucket";

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), queryNumUsersPerBucket);
	}

	public IQueryResultStream queryReportReviewDetailParticipants(int reviewId) {
		IDatabaseDialect dialect = connection.getDialect();
		final StringBuilder sql = new StringBuilder(150);
		final String userTable = dialect.getNormalizedTableName("user");
		final String sqlReviewId = dialect.getIntegerConstant(reviewId);

		sql.append("SELECT ");
		sql.append(" r.role_displayname AS role, ");
		sql.append(dialect.getSqlSumFunction("ac.activity_durationsecs")).append(" AS timeinreview, ");
		sql.append(" u.user_name AS username, ");
		sql.append(" u.user_id, ");
		sql.append(" r.role_id ");
		sql.append("FROM ");
		sql.append(userTable).append(" u ");
		sql.append(" INNER JOIN assignment a ON u.user_id = a.assignment_userid ");
		sql.append(" INNER JOIN role r ON r.role_id = a.assignment_roleid ");
		// Inner join on activity restricted to this review, so assigned users with no activity in
		// it are omitted.
		sql.append(" INNER JOIN activity ac ON ac.activity_userid = u.user_id ");
		sql.append("WHERE");
		sql.append(" a.assignment_reviewid = ").append(sqlReviewId);
		sql.append(" AND ac.activity_reviewid = ").append(sqlReviewId).append(' ');
		// Grouping on role and user gives one summed time per user per role.
		sql.append("GROUP BY r.role_displayname, u.user_name, u.user_id, r.role_id ");
		sql.append("ORDER BY r.role_id ASC, u.user_name ASC ");

		return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
	}
}
