package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for the database upgrade steps, one method per version step. Every step reads the dialect
 * from connection, so connection must be set before any step is called. Table and column names
 * always go through the dialect rather than being written out.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	protected DatabaseConnection connection;

	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	/*************************************************************************/
	/* Provide statement that migrates the whole database to current version */
	/* the statement are grouped by the introduced database version          */
	/*************************************************************************/


	//
	// Add validator column to the metadata description
	//
	public void upgradeDatabaseVersion3ToVersion4(Engine e)
			throws CollaboratorDatabaseException {

		// This call passes the data object class where the other column additions pass a value
		// type.
		Class classMetaDataDescriptionData = Engine
				.getDataObjectClass("com.welvitro.ccollab.datamodel.MetaDataDescriptionData");

		IDatabaseDialect dialect = connection.getDialect();
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(
				"metadatadescription", "validator",
				classMetaDataDescriptionData,
				null, ""
		));

	}

	//
	// Create indexes on the version content md5 and previous version id
	//
	public void upgradeDatabaseVersion4ToVersion5() {
		IDatabaseDialect dialect = connection.getDialect();

		String versionTable = dialect.getNormalizedTableName("version");
		String sql = "CREATE INDEX version_contentmd5 ON " + versionTable + " ( version_contentmd5 )";
		executeQueryIgnoreResult(connection.getConnection(), sql);

		sql = "CREATE INDEX version_prevversionid ON " + versionTable + " ( version_prevversionid )";
		executeQueryIgnoreResult(connection.getConnection(), sql);
	}


	//
	// Add cancelled phase
	//
	public void upgradeDatabaseVersion6ToVersion7() throws CollaboratorDatabaseException {
		IDatabaseDialect dialect = connection.getDialect();

		String phaseTable = dialect.getNormalizedTableName("phase");
		String phaseTableForFields = dialect.getNormalizedTableNameForFields("phase");
		String idField = dialect.getNormalizedFieldName(phaseTableForFields, "id");
		String titleField = dialect.getNormalizedFieldName(phaseTableForFields, "title");

		String titleConstant = dialect.getStringConstant("Cancelled");

		try {
			// Only the title is inserted. The id column is named so the insert can return the
			// generated id.
			connection.executeInsertStatement(phaseTable, idField,
					Strings.substitute("INSERT INTO {0} ({1}) VALUES ({2})",
							new String[]{
							phaseTable,
							titleField,
							titleConstant
							}
					), false
			);
		} catch (SQLException e) {
			// Any SQL failure stops the upgrade as a CollaboratorDatabaseException.
			log.fatal("Could not upgrade from database version 6 to 7", e);
			throw new CollaboratorDatabaseException(e);
		}

	}

	//
	// Add localFilePath to the version.
	//
	public void upgradeDatabaseVersion7ToVersion8() throws CollaboratorDatabaseException {

		IDatabaseDialect dialect = connection.getDialect();

        String sql[] = dialect.getSqlAddColumn("version", "localFilePath", String.class, null, "");
        executeQueryIgnoreResult(connection.getConnection(),sql);

	}

	//
	// Add hostGuid to the ChangeList
	//
	public void upgradeDatabaseVersion8ToVersion9() throws CollaboratorDatabaseException {

		IDatabaseDialect dialect = connection.getDialect();

        String sql[] = dialect.getSqlAddColumn("changelist", "hostGuid", String.class, null, "");
        executeQueryIgnoreResult(connection.getConnection(),sql);

	}


	//
	// Add customFieldTemplateId to the Review
	//
	public void upgradeDatabaseVersion11ToVersion12() {

		IDatabaseDialect dialect = connection.getDialect();

		// Existing reviews get "1" for the new column.
		String sql[] = dialect.getSqlAddColumn("review", "customFieldTemplateId", Integer.class, null, "1");
		executeQueryIgnoreResult(connection.getConnection(), sql);

	}

	//
	// Add initials to the user, unless the column already exists.
	//
	public void upgradeDatabaseVersion13ToVersion14() {

		IDatabaseDialect dialect = connection.getDialect();
		String normalizedUserTable = dialect.getNormalizedTableName("user");
		// This check lets the step run again on a database that already has the column.
		if (containsColumn(connection.getConnection(),
				normalizedUserTable, "initials")) {

			return;
		}

		{
			String[] sql = dialect.getSqlAddColumn("user", "initials", String.class,
					null, "");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Resize metadata description, review rule template and role template columns
	//
	public void upgradeDatabaseVersion15ToVersion16() {

		IDatabaseDialect dialect = connection.getDialect();

		// The text columns are resized to at most 255 characters.
		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("metadatadescription", "category", String.class, new DataValidator(0, 255))
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("metadatadescription", "title", String.class, new DataValidator(0, 255))
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("review", "ruleTemplate", String.class, new DataValidator(0, 255))
		);

		// The role template column gets a minimum of 2 and its own validator flag.
		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("role", "template", String.class, new DataValidator(2, 255, true))
		);
	}

	//
	// Add new role field
	//
	public void upgradeDatabaseVersion16ToVersion17() {
		IDatabaseDialect dialect = connection.getDialect();

		// The column is added only when missing. Existing roles get "Y".
		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("role"), "invitedBackOnComment")) {

			String sql[] = dialect.getSqlAddColumn("role", "invitedBackOnComment", Character.class, null, "Y");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Add new role field for allowing users to modify review data
	//
	public void upgradeDatabaseVersion17ToVersion18() {
		IDatabaseDialect dialect = connection.getDialect();

		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("role"), "allowedToModifyReviewData")) {

			String sql[] = dialect.getSqlAddColumn("role", "allowedToModifyReviewData", Character.class, null, "Y");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	//
	// Reset the line number of comments and defects not attached to a version.
	//
	public void upgradeDatabaseVersion18ToVersion19() {
		IDatabaseDialect dialect = connection.getDialect();

		String commentTableName = dialect.getNormalizedTableName("comment");
		String commentTableForFields = dialect.getNormalizedTableNameForFields("comment");
		String defectTableName = dialect.getNormalizedTableName("defect");
		String defectTableNameForFields = dialect.getNormalizedTableNameForFields("defect");
		executeQueryIgnoreResult(connection.getConnection(),
				Strings.substitute("UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0", new String[]{commentTableName, commentTableForFields})
		);
		executeQueryIgnoreResult(connection.getConnection(),
				Strings.substitute("UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0", new String[]{defectTableName, defectTableNameForFields})
		);
	}

	//
	// Remove duplicate character rows of the template custom fields, keeping the lowest id.
	//
	public void upgradeDatabaseVersion19ToVersion20() {

		IDatabaseDialect dialect = connection.getDialect();

		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mddFieldId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		String mddFieldCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";
		String mddFieldType = dialect.getNormalizedTableNameForFields("metadatadescription") + "_type";
		String mdvcTable = dialect.getNormalizedTableName("metadatavaluecharacter");
		String mdvcFieldId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_id";
		String mdvcFieldFieldId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_fieldid";
		String mdvcFieldTargetId = dialect.getNormalizedTableNameForFields("metadatavaluecharacter") + "_targetid";

		// Exactly two descriptions are expected. Any third row is ignored. With fewer than two,
		// read() returns null at the end of the results, and the cast on the missing row fails.
		int[] mddFieldIds = new int[2];
		{
			ResultSetQueryResultIterator rsIter = executeQuery(connection.getConnection(), 50,
					"SELECT " + mddFieldId + " FROM " + mddTable +
							" WHERE " + mddFieldCategory + "=" + dialect.getStringConstant("TemplateCustomFields") +
							" AND " + mddFieldType + "=" + dialect.getStringConstant("L"));
			try {
				mddFieldIds[0] = ((Number) rsIter.read()[0]).intValue();
				mddFieldIds[1] = ((Number) rsIter.read()[0]).intValue();
			} finally {
				rsIter.close();
			}
		}
		log.info("Identified MDD ID's for template meta-data sets: " + mddFieldIds[0] + "," + mddFieldIds[1]);

		int[] mdvcLowestIds = new int[2];
		for (int k = 0; k < 2; ++k) {
			// A minimum is found for both fields before anything is deleted. If a field has no
			// character rows, the fallback of -1 is used, and the DELETE below then has no rows to
			// remove.
			mdvcLowestIds[k] = ((Number) executeQueryScalar(connection.getConnection(),
					"SELECT MIN(" + mdvcFieldId + ") FROM " + mdvcTable + " WHERE " + mdvcFieldFieldId + "=" + dialect.getIntegerConstant(mddFieldIds[k]) +
							" AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant(0), -1)).intValue();
			log.info("For field " + mddFieldIds[k] + ": first character row is ID " + mdvcLowestIds[k]);
		}

		// Only rows with target id 0 and an id above the minimum are deleted, so the lowest-id row
		// of each field survives.
		for (int k = 0; k < 2; ++k) {
			executeQueryIgnoreResult(connection.getConnection(),
					"DELETE FROM " + mdvcTable +
							" WHERE " + mdvcFieldFieldId + "=" + dialect.getIntegerConstant(mddFieldIds[k]) +
							" AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant(0) +
							" AND " + mdvcFieldId + ">" + dialect.getIntegerConstant(mdvcLowestIds[k]));
		}
	}

	public void upgradeDatabaseVersion20ToVersion21() {

		IDatabaseDialect dialect = connection.getDialect();
		String reviewTableNormalized = dialect.getNormalizedTableName("review");

		if (!containsColumn(connection.getConnection(), reviewTableNormalized, "deadline")) {
			// Existing reviews get Engine.MIN_DATABASE_DATE as their deadline.
			String sql[] = dialect.getSqlAddColumn("review", "deadline", Date.class, null, Engine.MIN_DATABASE_DATE);
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	public void upgradeDatabaseVersion23ToVersion24() {

		IDatabaseDialect dialect = connection.getDialect();

		// Negative line numbers down to -256 are allowed. Comments use -1 to mark notes in the
		// step to version 35.
		DataValidator validator = new DataValidator(-256, 1000000);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("comment", "lineNumber", Integer.class, validator)
		);

		executeQueryIgnoreResult(connection.getConnection(),
				dialect.getSqlModifyColumn("defect", "lineNumber", Integer.class, validator)
		);
	}

	public void upgradeDatabaseVersion24ToVersion25() {
	}

	//
	// Copy the binary file patterns into a new big string metadata field
	//
	public void upgradeDatabaseVersion25ToVersion26() {

		IDatabaseDialect dialect = connection.getDialect();

		String mddTable = dialect.getNormalizedTableName("metadatadescription");
		String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		String mddFieldId = mddTableForFields + "_id";
		String mddFieldTitle = mddTableForFields + "_title";

		try {
			// Nothing is created when there is no binary-file-patterns value to copy.
			String binaryFilePatterns = (String) executeMetaDataQueryScalar(connection.getConnection(),
					"System", "binary-file-patterns",
					"metadatavaluestring", null);
			if (binaryFilePatterns == null)
				return;

			Integer mddId = null;

			String mddFieldCategory = mddTableForFields + "_category";
			String mddFieldDescription = mddTableForFields + "_description";
			String mddFieldType = mddTableForFields + "_type";
			String mddFieldMin = mddTableForFields + "_min";
			String mddFieldMax = mddTableForFields + "_max";
			String mddFieldSeq = mddTableForFields + "_seq";
			String mddFieldRelated = mddTableForFields + "_related";
			String mddFieldValidator = mddTableForFields + "_validator";

			// The new description is a 'T' field in the System category with min 0 and max
			// 2000000000. That max still fits a signed 32-bit int, whose limit is 2147483647.
			mddId = connection.executeInsertStatement(mddTable, mddFieldId,
					"INSERT INTO " + mddTable + " (" +
							mddFieldTitle + ',' +
							mddFieldDescription + ',' +
							mddFieldType + ',' +
							mddFieldMin + ',' +
							mddFieldMax + ',' +
							mddFieldCategory + ',' +
							mddFieldSeq + ',' +
							mddFieldRelated + ',' +
							mddFieldValidator + ')' +
							" VALUES (" + dialect.getStringConstant("binary-file-patterns-big") + ',' +
							dialect.getStringConstant("") + ',' +
							dialect.getStringConstant('T') + ',' +
							"0" + ',' +
							"2000000000" + ',' +
							dialect.getStringConstant("System") + ',' +
							0 + ',' +
							0 + ',' +
							dialect.getStringConstant("") +
							')', false);
			// A missing generated id is reported directly. It is not an SQLException, so it passes
			// the catch below unchanged.
			if (mddId == null)
				throw new CollaboratorDatabaseException("Could not create binary-file-patterns-big MetaDataDescription", null);

			String mdvStringBigTable = dialect.getNormalizedTableName("metadatavaluestringbig");
			String mdvStringBigTableForFields = dialect.getNormalizedTableNameForFields("metadatavaluestringbig");
			String mdvStringBigFieldId = mdvStringBigTableForFields + "_id";
			String mdvStringBigFieldValue = mdvStringBigTableForFields + "_value";
			String mdvStringBigFieldTargetId = mdvStringBigTableForFields + "_targetId";
			String mdvStringBigFieldFieldId = mdvStringBigTableForFields + "_fieldId";
			// The copied value is linked to the new description through its id, with target id 0.
			dialect.executeInsertWithAutoIncrementId(connection,
					mdvStringBigTable, mdvStringBigFieldId,
					"INSERT INTO " + mdvStringBigTable + " (" +
							mdvStringBigFieldFieldId + ',' +
							mdvStringBigFieldValue + ',' +
							mdvStringBigFieldTargetId + ')' +
							" VALUES (" + mddId + ',' +
							dialect.getStringConstant(binaryFilePatterns) + ',' +
							0 + ')');
		} catch (SQLException e) {
			log.fatal("Could not upgrade from database version 25 to 26", e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	public void upgradeDatabaseVersion26ToVersion27() {
		IDatabaseDialect dialect = connection.getDialect();
		if (!containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("user"), "guid")) {

			// The guid column is limited to 32 characters.
			DataValidator validator = new DataValidator(
					0,
					32,
					8
			);

			String sql[] = dialect.getSqlAddColumn("user", "guid", String.class, validator, "");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}
	}

	public void upgradeDatabaseVersion27ToVersion28() {
	}

	public void upgradeDatabaseVersion29ToVersion30() {
		// Do nothing
	}

	//
	// Create the indexes asked for by field validators, ignoring missing tables and existing indexes
	//
	public void upgradeDatabaseVersion30ToVersion31() {
		final IDatabaseDialect dialect = connection.getDialect();
		// An index is created only for fields that ask for one and that exist at version 30.
		for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses()) {
			for (DataFieldInfo field : Engine.getFields(clazz)) {
				if (field.getValidator() != null && field.getValidator().shouldIndex) {
					if (field.isPresentWhen(30)) {
						// The full class name is passed to the dialect to get the field prefix.
						String tableBase = dialect.getNormalizedTableNameForFields(clazz.getName());
						String addIndexSql = dialect.getSqlAddIndex(tableBase, field.getName(), field.getValidator());
						try {
							executeQueryIgnoreResult(connection.getConnection(), addIndexSql);
						} catch (CollaboratorDatabaseException cde) {
							Throwable t = cde.getCause();
							if (t instanceof SQLException && dialect.isErrorTableDoesNotExist((SQLException) t)) {
								log.debug("Table did not exist when upgrading: " + clazz.getName());
							} else if (t instanceof SQLException && dialect.isErrorDuplicateIndexName(t)) {
								log.debug("Index already exists.  Ignoring.");
							} else
								throw cde;
						}
					}
				}
			}
		}
	}

	public void upgradeDatabaseVersion31ToVersion32() {
		upgradeDatabaseVersion31Resequencer("AdminReviewFields");
		upgradeDatabaseVersion31Resequencer("AdminDefectFields");
	}

	//
	// Renumber the sequence of the category's fields from 0, skipping those outside 0..99998
	//
	private void upgradeDatabaseVersion31Resequencer(String metaDataCategory) {
		final IDatabaseDialect dialect = connection.getDialect();
		final String mddTable = dialect.getNormalizedTableName("metadatadescription");
		final String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
		final String mddFieldId = mddTableForFields + "_id";
		final String mddFieldSeq = mddTableForFields + "_seq";
		final List<Integer> mddIds = new ArrayList<>();
		IQueryResultStream itr = executeQuery(connection.getConnection(), 10000, getDropdownValueQueryPre512(metaDataCategory, true));
		try {
			Object[] row;
			while ((row = itr.read()) != null) {
				Integer rowId = dialect.convertSqlToInteger(row[0]);
				Integer seqNo = dialect.convertSqlToInteger(row[5]);
				// Rows whose sequence lies outside 0..99998 keep their value and are left out of
				// the renumbering. For example, seqs 3, 7, 99999, 10 become 0, 1, 99999, 2,
				// following the query's row order.
				if (seqNo >= 0 && seqNo < 99999)
					mddIds.add(rowId);
			}
		} finally {
			itr.close();
		}
		int startingSequenceNumber = 0;
		for (final Integer mddId : mddIds) {
			executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + mddTable +
					" SET " + mddTableForFields + '.' + mddFieldSeq + '=' + (startingSequenceNumber++) +
					" WHERE " + mddTableForFields + '.' + mddFieldId + '=' + mddId);
		}
	}

	public void upgradeDatabaseVersion32ToVersion33() {
		final IDatabaseDialect dialect = connection.getDialect();

		final String tableVersion = dialect.getNormalizedTableName("version");
		boolean alreadyVersion33Upgraded = containsColumn(connection.getConnection(), tableVersion, "localType");
		if (!alreadyVersion33Upgraded) {
			// Existing versions get the UNKNOWN file source code.
			String sql[] = dialect.getSqlAddColumn("version", "localType", Character.class, null,
					FileSource.UNKNOWN.getCharCode());
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}

		final String fieldLocalType = dialect.getNormalizedTableNameForFields("version") + "_localtype";
		// This runs whether or not the column was just added. Every version row ends up with the
		// UNKNOWN code, including on a rerun.
		final String constFileUnknown = dialect.getStringConstant(FileSource.UNKNOWN.getCharCode().charValue());
		final String sql = "UPDATE " + tableVersion + " SET " + fieldLocalType + "=" + constFileUnknown;
		executeQueryIgnoreResult(connection.getConnection(), sql);
	}

	public void upgradeDatabaseVersion33ToVersion34() {
		// Do nothing
	}

	//
	// Add a type to comments and classify the existing ones by their text
	//
	public void upgradeDatabaseVersion34ToVersion35() {
		final IDatabaseDialect dialect = connection.getDialect();
		final String text = dialect.getNormalizedTableNameForFields("comment") + "_text";
		final String lineNumber = dialect.getNormalizedTableNameForFields("comment") + "_linenumber";
		boolean alreadyVersion35Upgraded = containsColumn(connection.getConnection(),
				dialect.getNormalizedTableName("comment"), "type");

		// The type column is added only when missing. Existing comments default to USER before the
		// reclassification below.
		if (!alreadyVersion35Upgraded) {
			String sql[] = dialect.getSqlAddColumn("comment", "type", String.class, new DataValidator(4, 4), "USER");
			executeQueryIgnoreResult(connection.getConnection(), sql);
		}

		// Comment types are four characters long to fit the validator above. Note comments are
		// identified by line number -1, which the step to version 24 allowed by widening the range
		// to -256.
		updateCommentTypeByContent("NOTE", lineNumber + "=" + dialect.getIntegerConstant(-1));
		// Patterns without % must match the whole comment text. The asterisks are literal
		// characters in LIKE.
		updateCommentTypeByContent("ACPT", text + " LIKE " + dialect.getStringConstant("** Accepted **"));
		updateCommentTypeByContent("MRED", text + " LIKE " + dialect.getStringConstant("**marked as read**"));
		updateCommentTypeByContent("UPLD", text + " LIKE " + dialect.getStringConstant("** New version uploaded **"));
		// "D%" matches any defect number after the D, and ": %" requires some text after the
		// colon.
		updateCommentTypeByContent("DNEW", text + " LIKE " + dialect.getStringConstant("Created Defect D%: %"));
		updateCommentTypeByContent("DCHG", text + " LIKE " + dialect.getStringConstant("Updated Defect D%: %"));
		updateCommentTypeByContent("DDEL", text + " LIKE " + dialect.getStringConstant("** Defect D% deleted **"));
		updateCommentTypeByContent("DMFX", text + " LIKE " + dialect.getStringConstant("Marked defect fixed: D%"));
		updateCommentTypeByContent("DMOP", text + " LIKE " + dialect.getStringConstant("Marked defect open: D%"));
		// Two different texts map to the same DMOP type, so both calls are needed.
		updateCommentTypeByContent("DMOP", text + " LIKE " + dialect.getStringConstant("No longer tracked externally: D%"));
		updateCommentTypeByContent("DMEX", text + " LIKE " + dialect.getStringConstant("Tracked externally: D% as %"));
	}
}
