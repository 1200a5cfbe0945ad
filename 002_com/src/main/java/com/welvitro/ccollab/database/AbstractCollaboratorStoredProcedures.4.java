/*
 * Builds and recreates database views from SQL that is generated through the connection's dialect.
 * The views cover constant lists of defect and assignment states, a chain of three views that sums
 * up e-signature status per review, and dropdown, custom-field and participant-value views that
 * turn metadata rows into columns. Each refresh method builds a query string, sometimes after
 * first reading metadata rows through executeQuery, and passes it to recreateView. recreateView
 * refuses any query containing " order by " and logs SQL failures instead of throwing them. The
 * connection and engine fields must be set before any refresh runs, and views built on other views
 * are created after the views they read.
 */
package com.welvitro.ccollab.database;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.collections.Pair;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	/**
	 * Supplies the dialect that renders every SQL fragment and the JDBC connection used for
	 * metadata reads and view creation.
	 */
	protected DatabaseConnection connection;
	/**
	 * Source of the e-signature roles and of metadata description lookups.
	 */
	protected Engine engine;

	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);


	/**
	 * Builds one table-less SELECT per DefectState with its code and name, then joins them with
	 * UNION, so the view has one row per state. With two states the query reads "SELECT <code1> AS
	 * code, <name1> AS name UNION SELECT <code2> ...", each part wrapped by the dialect.
	 */
	protected void refreshDefectStateView()
	{
		IDatabaseDialect dialect = connection.getDialect();
		List<String> rows = Lists.newArrayListWithCapacity(30);
		for (DefectState state : DefectState.values()) {
			String row = "SELECT " + dialect.getStringConstant(state.getCode().charValue()) + " AS code" +
					", " + dialect.getStringConstant(state.getName()) + " AS name";
			rows.add(dialect.getSqlSelectWithoutTables(row));
		}
		String query = Joiner.on(" UNION ").join(rows);
		recreateView("defect_state", query);
	}

	/**
	 * Same UNION-of-constants pattern as the defect view, with an extra description column for
	 * each AssignmentState.
	 */
	protected void refreshAssignmentStateView()
	{
		IDatabaseDialect dialect = getDatabaseDialect();
		ArrayList<String> rows = Lists.newArrayListWithCapacity(30);
		for (AssignmentState state : AssignmentState.values()) {
			String row = "SELECT " + dialect.getStringConstant(state.charValue()) + " AS code" +
					", " + dialect.getStringConstant(state.name()) + " AS name" +
					", " + dialect.getStringConstant(state.getDescription()) + " AS description";
			rows.add(dialect.getSqlSelectWithoutTables(row));
		}
		String query = Joiner.on(" UNION ").join(rows);
		recreateView("assignment_state", query);
	}

	/**
	 * Creates three views in order, because each one reads the one before: a per-assignment matrix
	 * of signature status, per-review counts over that matrix, and a final per-review status with
	 * the counts.
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	private void refreshReviewSignaturesView()
	{
		//OUT review_signatures_view
		//	review_id
		//	signatureStatus (signedStatus)
		//IN assignmentFields
		//	roleId
		//	signatureStatus

		// collect the e-signature role ids
		List<Integer> sigRoleIds = Lists.newArrayListWithCapacity(4);
		for (SystemGlobals.ESigRole sigRole : engine.getSystemGlobals().getESigRoles()) {
			sigRoleIds.add(sigRole.getRoleId());
		}

		IDatabaseDialect dialect = getDatabaseDialect();
		DialectTable review = new DialectTable(dialect, Review.class);
		DialectTable assignment = new DialectTable(dialect, Assignment.class);

		// make sig_matrix view
		DialectTable internalSigMatrixView = new DialectTable(dialect, "internal_sig_matrix_view");
		// Each matrix column sig_<status> holds the status code when the assignment's
		// signatureStatus equals it, and NULL otherwise, so a later COUNT sees only matching rows.
		String sigMatrixQuery = "SELECT " + review.getField("id");
		for (SignatureStatus signatureStatus : SignatureStatus.values()) {
			String constant = dialect.getStringConstant(signatureStatus.getCharCode());
			String condition = dialect.getStringComparisonExpression(assignment.getField("signatureStatus"), "=", constant);
			sigMatrixQuery += ", " +
					dialect.getSqlConditionalFunction(condition, constant, "NULL") +
					" " + internalSigMatrixView.getField("sig_" + signatureStatus.name());
		}
		// Keeps only assignments whose roleId modulo 4 is among the e-signature role ids. For
		// example, roleId 6 gives 2 and is kept only if 2 was collected. Reviews with no such
		// assignment are left out of every view here.
		sigMatrixQuery += " FROM " + review +
				" INNER JOIN " + assignment +
				" ON (" + review.getField("id") + " = " + assignment.getField("reviewId") + ")" +
				" WHERE " + dialect.getSqlInIntegers(dialect.getModuloFunction(assignment.getField("roleId"), "4"), sigRoleIds);
		recreateView(internalSigMatrixView.getName(), sigMatrixQuery);

		// make sig_count view
		DialectTable internalSigCountView = new DialectTable(dialect, "internal_sig_count_view");
		// COUNT skips NULLs, so num_<status> is the number of a review's e-signature assignments
		// in that status, grouped per review id.
		String sigCountQuery = "SELECT " + review.getField("id");
		for (SignatureStatus signatureStatus : SignatureStatus.values()) {
			sigCountQuery += ", " +
					dialect.getSqlCountFunction(internalSigMatrixView.getField("sig_" + signatureStatus.name())) +
					" " + internalSigCountView.getField("num_" + signatureStatus.name());
		}
		sigCountQuery += " FROM " + internalSigMatrixView +
				" GROUP BY " + review.getField("id");
		recreateView(internalSigCountView.getName(), sigCountQuery);

		// make signatureStatus
		DialectTable reviewSignaturesView = new DialectTable(dialect, "review_signatures_view");
		// Nested conditionals decide the result: any DECLINED gives DECLINED, otherwise any
		// UNSIGNED gives UNSIGNED, otherwise SIGNED. For example, counts of declined 0 and
		// unsigned 1 give UNSIGNED.
		String query = "SELECT " + review.getField("id") + " AS " + reviewSignaturesView.getField("reviewId") + ", " +
				dialect.getSqlConditionalFunction(
						internalSigCountView.getField(
								"num_" + SignatureStatus.DECLINED.name()) + " > 0",
						dialect.getStringConstant(SignatureStatus.DECLINED.getCharCode()),  // set to DECLINED if anyone has declined
						dialect.getSqlConditionalFunction(
								internalSigCountView.getField(
										"num_" + SignatureStatus.UNSIGNED.name()) + " > 0",
								dialect.getStringConstant(SignatureStatus.UNSIGNED.getCharCode()),  // if no one has declined, set to UNSIGNED if anyone is UNSIGNED
								dialect.getStringConstant(SignatureStatus.SIGNED.getCharCode())     // otherwise set to SIGNED (everyone has signed)
						)// end if
				) + " " + reviewSignaturesView.getField("signatureStatus");
		// Passes through every per-status count under the same num_ name.
		for (SignatureStatus signatureStatus : SignatureStatus.values()) {
			String rawFieldName = "num_" + signatureStatus.name();
			query += ", " + internalSigCountView.getField(rawFieldName) + " AS " +
					reviewSignaturesView.getField(rawFieldName);
		}
		query += " FROM " + internalSigCountView.getName();
		recreateView(reviewSignaturesView.getName(), query);
	}

	/**
	 * Requests the unordered query, because recreateView refuses ORDER BY.
	 */
	private void refreshDropdownView(String category, String viewName)
	{
		recreateView(viewName, getDropdownValueQuery(category, false));
	}

	/**
	 * Joins each metadataselectitem row to its metadatadescription row through the item's fieldid,
	 * limited to one category. Strings.substitute fills {0} to {5} from the array by position.
	 * customfield_enabled compares the field's sequence with 99999, the value that marks a
	 * disabled field elsewhere here, to give the N or Y constant.
	 */
	private String getDropdownValueQuery(String category, boolean order)
	{
		IDatabaseDialect dialect = connection.getDialect();
		String mddt = dialect.getNormalizedTableName("metadatadescription");
		String mddf = dialect.getNormalizedTableNameForFields("metadatadescription");
		String itemt = dialect.getNormalizedTableName("metadataselectitem");
		String itemf = dialect.getNormalizedTableNameForFields("metadataselectitem");
		String yes = dialect.getStringConstant("Y");
		String no = dialect.getStringConstant("N");
		String disabledSequenceNumber = dialect.getIntegerConstant(99999);

		StringBuilder queryFormat = new StringBuilder("SELECT {3}_id AS dropdownid, {3}_title AS dropdownoption, {2}_title AS customfield, {4} AS customfield_enabled, {3}_enabled AS dropdownoption_enabled, {3}_seq AS sequence FROM {0}, {1}  WHERE  {2}_id={3}_fieldid  AND {2}_category={5}");
		// With order set, the result contains ORDER BY and cannot be given to recreateView.
		if (order) {
			queryFormat.append(" ORDER BY {2}_title, {3}_seq, {3}_id");
		}

		return Strings.substitute(
				queryFormat.toString(),
				new String[] {
						mddt,
						itemt,
						mddt + "." + mddf,
						itemt + "." + itemf,
						dialect.getSqlConditionalFunction(mddt + "." + mddf + "_seq", disabledSequenceNumber, no, yes),
						dialect.getStringConstant(category)
				});
	}

	/**
	 * Reads dropdown data from metadatadescription alone, aliased three times. c is the custom
	 * field in the category, dt is the row that c's related column points to, and v holds the
	 * option rows whose category equals dt's title. Both enabled flags come from the 99999
	 * sequence check on c and on v.
	 */
	private String getDropdownValueQueryPre512(String category, boolean order)
	{
		IDatabaseDialect dialect = connection.getDialect();
		String mddt = dialect.getNormalizedTableName("metadatadescription");
		String mddf = dialect.getNormalizedTableNameForFields("metadatadescription");
		String yes = dialect.getStringConstant("Y");
		String no = dialect.getStringConstant("N");
		String disabledSequenceNumber = dialect.getIntegerConstant(99999);

		// alias the metadatadescription table as c, v and dt
		StringBuilder query = new StringBuilder(300);
		query.append("SELECT v.").append(mddf).append("_id AS dropdownid ");
		query.append(", v.").append(mddf).append("_title AS dropdownoption ");
		query.append(", c.").append(mddf).append("_title AS customfield ");
		query.append(", ").append(dialect.getSqlConditionalFunction("c." + mddf + "_seq", disabledSequenceNumber, no, yes)).append(" AS customfield_enabled ");
		query.append(", ").append(dialect.getSqlConditionalFunction("v." + mddf + "_seq", disabledSequenceNumber, no, yes)).append(" AS dropdownoption_enabled ");
		query.append(", v.").append(mddf).append("_seq AS sequence ");
		query.append("FROM ").append(mddt).append(" c ");
		query.append(", ").append(mddt).append(" v ");
		query.append(", ").append(mddt).append(" dt ");
		query.append("WHERE c.").append(mddf).append("_category = ");
		query.append(dialect.getStringConstant(category)).append(" AND ");
		query.append("c.").append(mddf).append("_related = dt.").append(mddf).append("_id AND ");
		query.append("v.").append(mddf).append("_category = dt.").append(mddf).append("_title ");
		if (order) {
			query.append(" ORDER BY c.").append(mddf).append("_title").append(", v.").append(mddf).append("_seq, v.").append(mddf).append("_id ");
		}
		return query.toString();
	}

	/**
	 * Returns a CASE expression, not a full query. It maps each Phase database code in the given
	 * alias's phase column to the phase name, and any other value to 'Unknown'. The caller must
	 * supply the alias its FROM clause uses for the review table.
	 */
	private String getPhaseNameQuery(String reviewTableAlias)
	{
		IDatabaseDialect dialect = connection.getDialect();
		String reviewTableForFields = dialect.getNormalizedTableNameForFields("review");
		String phaseField = dialect.getNormalizedFieldName(reviewTableForFields, "phaseId");

		List<Pair<String, String>> ifThenExprs = new ArrayList<>(Phase.values().length);
		for (Phase phase : Phase.values()) {
			ifThenExprs.add(Pair.of(dialect.getIntegerConstant(phase.getDbCode()), dialect.getStringConstant(phase.getName())));
		}

		return dialect.getSqlCaseFunction(reviewTableAlias + "." + phaseField, ifThenExprs, dialect.getStringConstant("Unknown"));
	}

	// creates the view and a "_compat" variant whose columns are named custom_id_<id>
	private void refreshViewMetaDataWithCompat(String viewName, String tableNameRoot, String tableName, String[] categories, boolean onlyActive)
	{
		// The plain view names its columns by escaped field titles. The compat view uses
		// custom_id_<id>, which does not change when a title changes.
		refreshViewMetaData(viewName, tableNameRoot, tableName, categories, onlyActive, false);
		refreshViewMetaData(viewName + "_compat", tableNameRoot, tableName, categories, onlyActive, true);
	}

	/**
	 * Reads the active or all field descriptions for the categories, then adds one column per
	 * field. Each column comes from a LEFT OUTER JOIN on the matching value table, so an object
	 * with no value gets NULL instead of being dropped.
	 */
	private void refreshViewMetaData(String viewName, String tableNameRoot, String tableName, String[] categories, boolean onlyActive, boolean compatibleColumnNames)
	{
		IDatabaseDialect dialect = connection.getDialect();
		String metadatadescriptionTable = dialect.getNormalizedTableName("metadatadescription");
		String mddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");

		String objectIdField = tableName + "_id";
		String fullObjectIdField = tableNameRoot + '.' + objectIdField;
		ArrayList<Object[]> metadata = new ArrayList<>();

		// get category info
		StringBuilder query = new StringBuilder("SELECT " + mddFieldTable + "_id, " + mddFieldTable + "_title, " + mddFieldTable + "_type");
		query.append(" FROM " + metadatadescriptionTable + " WHERE ( ");
		// The OR-joined categories are wrapped in parentheses so that the onlyActive condition
		// applies to all of them.
		for (int k = 0; k < categories.length; k++) {
			if (k > 0) {
				query.append(" OR ");
			}
			query.append("" + mddFieldTable + "_category=").append(dialect.getStringConstant(categories[k]));
		}
		query.append(')');
		if (onlyActive) {
			query.append(" AND " + mddFieldTable + "_seq<>").append(dialect.getIntegerConstant(99999)); // 99999 is disabled
		}
		// This ORDER BY belongs to the metadata read, not to the view, so the view's columns
		// follow field sequence order.
		query.append(" ORDER BY " + mddFieldTable + "_seq");

		// collect category info
		ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), 100, query.toString());
		try {
			// readAllAndCloseAlways closes the iterator. If it throws, nothing is added, and the
			// view is created with only the id column.
			metadata.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
		} catch (IOException e) {
			log.error("Exception loading meta-data info for view refreshing", e);
		}

		// HERE is view definition =============================================
		StringBuilder select = new StringBuilder("SELECT " + fullObjectIdField);
		StringBuilder from = new StringBuilder(" FROM " + tableNameRoot);

		int counter = 0;
		for (Object[] row : metadata) {
			// add field to view
			Number metaId = (Number)row[0];
			String metaTitleRaw = (String)row[1];
			MetaDataDescription.Type metaType = MetaDataDescription.Type.fromDatabaseChar(row[2].toString().charAt(0));
			// The counter is pre-incremented, giving meta1, meta2 and so on. Skipped fields still
			// use up a number, but the aliases stay unique.
			String metaTableAlias = "meta" + ++counter;	// table name must be unique for complicated queries

			@SuppressWarnings("UnnecessaryLocalVariable")
			String metaTitle;
			if (compatibleColumnNames) {
				metaTitle = "custom_id_" + metaId;
			} else {
				metaTitle = dialect.getEscapedDatabaseObjectName(metaTitleRaw);
			}

			// The value table is chosen from the value class of the field type's underlying type.
			String metaValueTable = dialect.getNormalizedTableName(MetaDataDescription.UnderlyingType.get(metaType).getDataModelValueClass().getName());

			boolean translateValueAsSelectItem;
			// Selection types have their stored item ids turned into titles. Multi-selection and
			// unknown types are skipped, and because the comma is appended only after the switch,
			// the select list stays valid.
			switch (metaType) {
				case INTEGER:
				case STRING:
				case STRINGBIG:
				case CHARACTER:
				case DATE:
					translateValueAsSelectItem = false;
					break;

				case SELECTION:
				case TREE_SELECTION:
					translateValueAsSelectItem = true;
					break;

				case MULTI_SELECTION:
					// don't support
					continue;

				default:
					log.error("Don't have meta-data table reference for type: " + metaType);
					continue;
			}

			select.append(',');
			String metaTableFieldValue = metaTableAlias + '.' + metaValueTable + "_value";

			if (translateValueAsSelectItem) {
				// get value = select Item -> title
				appendSqlConvertSelectItemIdToTitle(select, metaTableFieldValue, metaId.intValue());
			} else {
				// get value
				select.append(metaTableFieldValue);
			}
			select.append(" AS ").append(metaTitle);

			// The join matches the value row's target id to the object id and its field id to this
			// field, so each alias brings in only one field's value.
			from.append(" LEFT OUTER JOIN ").append(metaValueTable).append(' ').append(metaTableAlias).append(" ON ( ").
					append(fullObjectIdField).append('=').append(metaTableAlias).append('.').append(metaValueTable).append("_targetid AND ").
					append(metaTableAlias).append('.').append(metaValueTable).append("_fieldid=").append(metaId).append(')');
		}

		// cleanup & create view
		recreateView(viewName, select.append(from).toString());
	}

	/**
	 * Builds a view with one row per assignment and participant custom field of the given type.
	 * The view gives review, field name, user and value.
	 */
	private void refreshParticipantValuesView(final String viewName, final MetaDataDescription.Type metaDataType)
	{
		IDatabaseDialect dialect = connection.getDialect();
		DialectTable customField = new DialectTable(dialect, MetaDataDescription.class);

		String fieldTypeFilter;

		boolean isSelect = false;

		// STRING and STRINGBIG match their own type code exactly. Both selection types accept
		// fields of either selection code.
		switch (metaDataType) {
			case STRING:
			case STRINGBIG:
				fieldTypeFilter = dialect.getStringComparisonExpression(customField.getField("type"), "=",
						dialect.getStringConstant(metaDataType.getDatabaseChar().charValue()));
				break;

			case SELECTION:
			case MULTI_SELECTION:
				isSelect = true;
				List<String> codes = Arrays.asList(MetaDataDescription.Type.MULTI_SELECTION.getDatabaseChar().toString(),
						MetaDataDescription.Type.SELECTION.getDatabaseChar().toString());
				fieldTypeFilter = dialect.getSqlInStrings(customField.getField("type"), codes);
				break;

			default:
				log.error("Unknown or null metaDataType in refreshParticipantValuesView(). Not creating view.");
				return;
		}

		DialectTable assignment = new DialectTable(dialect, Assignment.class);
		DialectTable review = new DialectTable(dialect, Review.class);
		DialectTable valueTable = new DialectTable(dialect, MetaDataDescription.UnderlyingType.get(metaDataType).getDataModelValueClass());
		valueTable.setAlias("valueTable");

		String moreTables = "";
		String value;
		// Plain types show the stored value. Selection types add a LEFT OUTER JOIN to
		// metadataselectitem on value = id and show the item title, which is NULL when no item
		// matches.
		if (!isSelect) {
			value = valueTable.get("value");
		} else {
			DialectTable item = new DialectTable(dialect, MetaDataSelectItem.class);
			item.setAlias("item");
			value = item.get("title");
			moreTables = " LEFT OUTER JOIN " + item + " " + item.getAlias() +
					" ON " + valueTable.get("value") + "=" + item.get("id");
		}

		// find the custom field that maps participant fields to review templates
		List<MetaDataDescription> results = engine.metaDataDescriptionsFind(false,
				2,
				"TemplateCustomFields",
				"ParticipantFields");
		// Exactly one mapping description is required. Zero or several matches are logged and no
		// view is created.
		if (results.size() < 1) {
			log.error("Could not find map from Participant Custom Fields to Review Templates.  Skipping view creation.");
			return;
		}
		if (results.size() > 1) {
			log.error("Found too many Participant custom Fields!?");
			return;
		}
		MetaDataDescription participantFieldsForTemplate = results.get(0);
		Integer mappingFieldId = participantFieldsForTemplate.getId();

		// fieldToReview table - maps from participant field to Review
		DialectTable fieldToReview = new DialectTable(dialect, "metadatavalueinteger");
		fieldToReview.setAlias("fieldToReview");

		// The join chain runs assignment, then its review, then the template's mapping rows, then
		// the type-filtered custom field, then that user's value for that review. The last join is
		// a LEFT OUTER JOIN, so a participant without a value still gets a row with a NULL value.
		StringBuilder sql = Strings.build(new StringBuilder(),
				"SELECT", " ", assignment.get("reviewId"), " reviewId",
				",", customField.get("title"), " fieldName",
				",", assignment.get("userId"), " userId",
				",", value, " value",
				" FROM", " ", assignment,
				" INNER JOIN ", review, " ON ", review.getField("id"), "=", assignment.get("reviewId"),
				" INNER JOIN ", fieldToReview, " ", fieldToReview.getAlias(),
				" ON ", fieldToReview.get("fieldId"), "=", dialect.getIntegerConstant(mappingFieldId),
				" AND ", fieldToReview.get("targetId"), "=", review.get("customFieldTemplateId"),
				" INNER JOIN ", customField, " ON ", customField.get("id"), "=", fieldToReview.get("value"),
				" AND ", fieldTypeFilter,
				" LEFT OUTER JOIN ", valueTable, " ", valueTable.getAlias(),
				" ON ", valueTable.get("fieldId"), "=", customField.get("id"),
				" AND ", valueTable.get("userId"), "=", assignment.get("userId"),
				" AND ", valueTable.get("targetId"), "=", assignment.get("reviewId"),
				moreTables);

		recreateView(viewName, sql.toString());
	}

	protected void recreateView(String viewName, String query)
	{
		// The check is case-insensitive and looks for " order by " with spaces on both sides. A
		// match is logged and no view is created.
		if (query.toLowerCase().indexOf(" order by ") >= 0) {
			log.error("Not allowed to use `ORDER BY` clauses when creating views.");
			return;
		}

		try {
			// The dialect performs the create, so replacing an existing view is handled there. SQL
			// failures are logged with the full query and not rethrown, so later refreshes still
			// run.
			connection.getDialect().createView(connection, viewName, query);
		} catch (SQLException e) {
			log.error("Error attempting to (re)create database view '" + viewName + "' based on query \n" + query, e);
		}
	}

	// appends a CASE expression that maps select item ids to their titles
	private void appendSqlConvertSelectItemIdToTitle(StringBuilder sql, String sqlMetaDataId, int categoryId)
	{
		// read in select items
		IDatabaseDialect dialect = connection.getDialect();
		String itemt = dialect.getNormalizedTableName("metadataselectitem");
		String itemf = dialect.getNormalizedTableNameForFields("metadataselectitem");

		// Reads the items for one field. Callers pass the field's metadata id as categoryId.
		ArrayList<Object[]> items = new ArrayList<>(200);	// [id, title] rows from the metadataselectitem table
		String query = Strings.substitute("SELECT {0}_id, {0}_title FROM {1} WHERE {0}_fieldid={2}", new String[] { itemt + "." + itemf, itemt, dialect.getIntegerConstant(categoryId) });
		ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), 10000, query);
		try {
			items.addAll(TypedInputStreamUtils.readAllAndCloseAlways(iter));
		} catch (IOException e) {
			log.error("Exception loading meta-data info for view refreshing", e);
		}

		ArrayList<Pair<String,String>> ifThenList = new ArrayList<>(items.size());
		for (Object[] row : items) {
			Object key = row[0];
			Object value = row[1];

			// exclude null values (no dropdown value)
			if (key == null || value == null) {
				continue;
			}

			// Keys are parsed with getDropDownValueAsId. Only positive ids with non-empty titles
			// become CASE branches, and null, zero or unparsable keys are dropped.
			Integer keyInteger = MetaDataObject.getDropDownValueAsId(key.toString());
			String valueString = value.toString();
			if (keyInteger != null && keyInteger > 0 && StringUtils.isNotEmpty(valueString)) {
				ifThenList.add(new Pair(
						dialect.getIntegerConstant(keyInteger),
						dialect.getStringConstant(valueString)));
			}
		}
		// Any value without a branch, including NULL, becomes 'N/A' in the view.
		sql.append(dialect.getSqlCaseFunction(sqlMetaDataId, ifThenList, dialect.getStringConstant("N/A")));
	}

}
