/*
 * Upgrade steps that migrate the database schema and its data from one numbered version to the
 * next, one interface method per step. The steps share the protected connection and engine fields,
 * so both must be set before any step is called. Each SQL-building step passes raw table and field
 * names through the connection's IDatabaseDialect and runs the resulting SQL with helpers such as
 * containsColumn, executeQuery, executeQueryIgnoreResult, updateOrDeleteRowsByIds and
 * addColumnIfNotAlreadyExists. Several steps check for a column first, so running them again
 * leaves the schema as it is. Some work is repeated under two version numbers: the external links
 * table, the review creator and phase indices, and the duplicate-login cleanup.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.AppState;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	/**
	 * Supplies both the JDBC connection and the SQL dialect used to normalize names and build
	 * statements.
	 */
	protected DatabaseConnection connection;
	/**
	 * Gives the steps access to data class definitions, implementation data and the system user.
	 */
	protected Engine engine;
	
	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);
	
	//======================================================
	// Database upgrade scripts. 
	//======================================================

	@Override
	public void upgradeDatabaseVersion36ToVersion37() {
		// Adds a privateView flag to reviews and copies into it every 'Y' value of the
		// 'Restricted' description in the ReviewInternalFields category.
		IDatabaseDialect dialect = connection.getDialect();

        // The raw name goes to containsColumn and getSqlAddColumn, and the normalized form is used
        // in the UPDATE.
        final String privateFieldName = "privateView";

        String sqlTableReview = dialect.getNormalizedTableName("review");
        String sqlReviewId = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), "id");
        String sqlReviewPrivate = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), privateFieldName);


        // Add the 'privateView' column to the review table if it is missing.
        if (!containsColumn(connection.getConnection(), sqlTableReview, privateFieldName))
        {
            // New rows and existing rows start at 'N', so only reviews found by the query below
            // become private.
            String[] sql = dialect.getSqlAddColumn("review", privateFieldName, Character.class, null, "N");
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }

        // Find all the reviews that have 'private' meta-data.
        String sqlMddTable = dialect.getNormalizedTableName("metadatadescription");
        String sqlMddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");
        String sqlMddCategory = dialect.getNormalizedFieldName(sqlMddFieldTable, "category");
        String sqlMddTitle = dialect.getNormalizedFieldName(sqlMddFieldTable, "title");
        String sqlMddId = dialect.getNormalizedFieldName(sqlMddFieldTable, "id");

        String sqlMddCharValueTable = dialect.getNormalizedTableName("metadatavaluecharacter");
        String sqlMddCharValueFieldTable = dialect.getNormalizedTableNameForFields("metadatavaluecharacter");
        String sqlMddCharValueFieldId = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "fieldid");
        String sqlMddCharValueTargetId = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "targetid");
        String sqlMddCharValue = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "value");

        String sqlIsCategory = dialect.getStringComparisonExpression(sqlMddCategory, "=", dialect.getStringConstant("ReviewInternalFields"));
        String sqlIsTitle = dialect.getStringComparisonExpression(sqlMddTitle, "=", dialect.getStringConstant("Restricted"));
        // Joins each character value to its description, so only values of the 'Restricted'
        // description are selected.
        String sqlIsValueField = sqlMddCharValueFieldId + "=" + sqlMddId;
        String sqlIsValueY = dialect.getStringComparisonExpression(sqlMddCharValue, "=", dialect.getStringConstant('Y'));

        // The selected target ids are then treated as review ids in the UPDATE below.
        String query = "SELECT " + sqlMddCharValueTargetId + " FROM " + sqlMddTable + ", " + sqlMddCharValueTable + " WHERE " + sqlIsCategory + " AND " + sqlIsTitle + " AND " + sqlIsValueField + " AND " + sqlIsValueY;
        List<Integer> reviewIds = QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 1000000, query));

        log.info(reviewIds.size() + " reviews have 'private' meta-data: " + Strings.getDebugString(reviewIds));
        // Next, apply the 'private' meta-data to the new field.
        int numRowsAffected = updateOrDeleteRowsByIds(
            "UPDATE " + sqlTableReview + " SET " + sqlReviewPrivate + "=" + dialect.getStringConstant('Y') + " WHERE " + sqlReviewId + " IN ( {0} )",
            reviewIds);

        // Counts rows actually changed, which can be lower than the number of ids if some reviews
        // no longer exist.
        log.info("Updated " + numRowsAffected + " reviews marked 'private' in review table");
	}
	
	@Override
	public void upgradeDatabaseVersion37ToVersion38() {
		try {
			// Any failure is logged as fatal and rethrown as CollaboratorDatabaseException, so the
			// upgrade stops at this step rather than continuing on a half-made schema.
			engine.getImplData().createDataClass(AppState.class.getName() + "Data", 38);
		} catch(Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	@Override
	public void upgradeDatabaseVersion38ToVersion39() {
		createExternalLinksTable(39);
	}
	
	@Override
	public void upgradeDatabaseVersion39ToVersion40() {
		createReviewCreatorAndPhaseIndices();
	}
	
	@Override
	public void upgradeDatabaseVersion40ToVersion41() {
		cleanUpDuplicateLogins();
	}
	
	@Override
	public void upgradeDatabaseVersion41ToVersion42() {
		// Splits the single Role column canMarkDefectsFixed into separate privileges for one's own
		// defects and for other users' defects.
		IDatabaseDialect dialect = getDatabaseDialect();
		String table = dialect.getNormalizedTableName("Role");
		String tableForFields = dialect.getNormalizedTableNameForFields("Role");
		String canMarkDefectsFixed = dialect.getNormalizedFieldName(tableForFields, "canMarkDefectsFixed");
		// The check uses the normalized field name; a schema that has already been migrated has no
		// such column and returns at once.
		if(!containsColumn(connection.getConnection(), table, canMarkDefectsFixed)) {
			// Without the old column there is nothing to migrate.
			return;
		}
		
		// Both new one-character columns default to 'D', which is the value any role keeps if its
		// old code matches none of the four updates below.
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "ownDefectPrivileges", Character.class, new DataValidator(1, 1).setSince(42), Character.valueOf('D')));
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "otherDefectPrivileges", Character.class, new DataValidator(1, 1).setSince(42), Character.valueOf('D')));

		String ownDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "ownDefectPrivileges");
		String otherDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "otherDefectPrivileges");
		
		// MessageFormat placeholders: {0} is the WHERE condition, {1} the own-defect code and {2}
		// the other-defect code.
		String update = new StringBuilder("UPDATE ").append(table).append(" SET ").append(ownDefectPrivileges).append('=').append("{1}").append(',').append(otherDefectPrivileges).append('=').append("{2}").append(" WHERE ").append("{0}").toString();
		
		String codeNone = dialect.getStringConstant('N');
		String codeModify = dialect.getStringConstant('M');
		String codeDelete = dialect.getStringConstant('D');
		
			// These are the old constants that we're migrating away from.  We shouldn't use these values elsewhere.
		String oldCodeNothingAllowed = dialect.getStringConstant('X');
		// Old 'N' shares its letter with the new none code, but this causes no clash, because each
		// update reads only the old column and writes only the new ones.
		String oldCodeOwnOnly = dialect.getStringConstant('N');
		String oldCodeFixAny = dialect.getStringConstant('F');
		String oldCodeDeleteAny = dialect.getStringConstant('Y');

		// Mapping applied: X gives (N,N), N gives (D,N), F gives (M,M) and Y gives (D,D). For
		// example, a role whose old value is 'N' ends with own='D' and other='N'.
		executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeNothingAllowed), codeNone, codeNone));
		executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeOwnOnly), codeDelete, codeNone));
		executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeFixAny), codeModify, codeModify));
		executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeDeleteAny), codeDelete, codeDelete));
		
		// The old column is dropped only after all four updates, since each of them reads it.
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(table, "canMarkDefectsFixed"));
	}
	
	@Override
	public void upgradeDatabaseVersion500ToVersion501() {
		// Adds the uploader's user id to each review-changelist link, filled from the changelist's
		// author.
		IDatabaseDialect dialect = connection.getDialect();
		// Runs only while the column is missing, so ids already assigned are not overwritten on a
		// rerun.
		if(!containsColumn(connection.getConnection(), dialect.getNormalizedTableName("joinreviewchangelist"), "userid")) {
			// Existing rows first get the system user's id as the column default.
			String[] sql = dialect.getSqlAddColumn("joinreviewchangelist", "userid", Integer.class, null, engine.userGetSystem().getId());
			executeQueryIgnoreResult(connection.getConnection(), sql);
			
			String tableJoinReviewChangelist = dialect.getNormalizedTableName("joinreviewchangelist");
			String tableChangelist = dialect.getNormalizedTableName("changelist");
			String tableUser = dialect.getNormalizedTableName("user");
			String fieldJoinReviewChangelist = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
			String fieldChangelist = dialect.getNormalizedTableNameForFields("changelist");
			String fieldUser = dialect.getNormalizedTableNameForFields("user");
            String joinReviewChangelistUserIdColumn = dialect.getNormalizedFieldName(fieldJoinReviewChangelist, "userid");
            String joinReviewChangelistChangelistIdColumn = dialect.getNormalizedFieldName(fieldJoinReviewChangelist, "changelistid");
			String userIdColumn = dialect.getNormalizedFieldName(fieldUser, "id");
			String userLoginColumn = dialect.getNormalizedFieldName(fieldUser, "login");
			String changelistIdColumn = dialect.getNormalizedFieldName(fieldChangelist, "id");
			String changelistAuthorColumn = dialect.getNormalizedFieldName(fieldChangelist, "author");

			// Correlated subquery run for each link row: it matches the changelist's author to a
			// user login and takes the largest matching user id, so one id is chosen if several
			// users share that login. An author with no matching user yields NULL through the
			// outer join.
			String queryGetUploader = "(SELECT " + dialect.getSqlMaxFunction(tableUser + "." + userIdColumn) +
                " FROM " + tableChangelist +
				" LEFT OUTER JOIN " + tableUser + " ON (" + tableChangelist + "." + changelistAuthorColumn + " = " + tableUser + "." + userLoginColumn + ")" +
                " WHERE (" + tableJoinReviewChangelist + "." + joinReviewChangelistChangelistIdColumn + " = " + tableChangelist + "." + changelistIdColumn + "))";

			// Fall back to the system user where no uploader is found.
			executeQueryIgnoreResult(connection.getConnection(),
                "UPDATE " + tableJoinReviewChangelist + " SET " + joinReviewChangelistUserIdColumn + " = " + dialect.getSqlNullValueFunction(queryGetUploader, engine.userGetSystem().getId().toString())); 
		}		
	}
	
	@Override
	public void upgradeDatabaseVersion501ToVersion502() {
		Connection dbConn = connection.getConnection();
		IDatabaseDialect dialect = connection.getDialect();
		
		// Negated raw offset of the system time zone, in seconds; for a zone at UTC+2, 7200000 ms
		// becomes -7200000 and then -7200 seconds.
		String offset = String.valueOf(DatabaseUtils.convertMillisToUnixSeconds(UtcDateUtils.getSystemTimeZone().getRawOffset() * -1));
		
		// Walks every data class and every one of its fields, so each date column in the schema is
		// covered.
		for (Class<? extends DataObjectBase<?, ?>> clazz : Engine.getAllDataClasses())
        {
            String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
            String sqlTableFieldName = dialect.getNormalizedTableNameForFields(clazz.getName());
            
			for (DataFieldInfo field : Engine.getFields(clazz))
			{
                // Only Date fields that exist at version 501 are shifted, since fields added in
                // later versions have no column yet.
                if (Date.class.equals(field.getType()) && field.isPresentWhen(501))
				{
                    String sqlFieldName = dialect.getNormalizedFieldName(sqlTableFieldName, field.getName());
                    String sqlDateModification = dialect.getSqlAddSeconds(sqlFieldName, offset);
                    // Every row of the table is shifted with no WHERE clause, so this step moves
                    // stored dates each time it runs; at UTC+2, 12:00 becomes 10:00.
                    executeQueryIgnoreResult(dbConn, "UPDATE " + sqlTableName + " SET " + sqlFieldName + "=" + sqlDateModification);
                }
			}
		}
	}

	@Override
	public void upgradeDatabaseVersion502ToVersion503() {
        // Creates the ScmConfig table, then links existing scm rows to it through a scmConfigId
        // column that starts at 0.
        createNewTable(ScmConfig.class, true, 503);
        addColumnIfNotAlreadyExists("scm", "scmConfigId", Integer.class, Scm.FIELD_VALIDATOR_SCM_CONFIG_ID, 0);
	}

	@Override
	public void upgradeDatabaseVersion503ToVersion504() {
		createExternalLinksTable(504);
	}

	@Override
	public void upgradeDatabaseVersion504ToVersion505() {
        createReviewCreatorAndPhaseIndices();
	}

	@Override
	public void upgradeDatabaseVersion505ToVersion506() {
        // Make sure the ScmConfig fields exist, but ONLY if they don't already exist.
        DataValidator validator = new DataValidator(0, 255).setSince(506);
        // Five optional pattern columns, each up to 255 characters, with an empty string as the
        // default.
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternA", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternB", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternC", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternD", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternE", String.class, validator, "");
    }
		
	@Override
	public void upgradeDatabaseVersion506ToVersion507() {
        createNewTable(Todo.class, true, 507);
    }

	@Override
	public void upgradeDatabaseVersion507ToVersion508() {
        // Make sure the ScmConfig fields exist, but ONLY if they don't already exist.
        DataValidator validator = new DataValidator(0, 255).setSince(508);
        // Same guard as above: the column is added only if it is missing, with an empty default.
        addColumnIfNotAlreadyExists("scmConfig", "restrictExe", String.class, validator, "");
    }

	@Override
	public void upgradeDatabaseVersion508ToVersion509() {
        // See if we have any users to clean up.
        cleanUpDuplicateLogins();
    }

    /**
     * Adds a target type column to MetaDataDescription and fills it in with the
     * target type that belongs to each known category.
     */
    @Override
    public void upgradeDatabaseVersion509ToVersion510() {
        // Create target type for MetaDataDescription.
        IDatabaseDialect dialect = connection.getDialect();
		
		String rawMddTableName = "metadatadescription";

		// Up to 30 characters; rows that no category below matches keep the empty default.
		addColumnIfNotAlreadyExists(rawMddTableName, "targetType", String.class, new DataValidator(0, 30).setSince(510), "");
		
			// now add pairings
		final Map<String, String[]> allCategories = new HashMap<String, String[]>();
			// This is what belongs in the database as of End-of-Life of DB 509.
            allCategories.put("Review", new String[] { "AdminReviewFields", "ReviewInternalFields", "ReviewEnterpriseCategory" });
            // Each key is a target type and its array lists the description categories that belong
            // to it.
            allCategories.put("ReviewTemplate", new String[] { "TemplateCustomFields", "TemplateDisabledExternalLinks" });
            allCategories.put("Defect", new String[] { "AdminDefectFields", "SystemDefectFields" });
            allCategories.put("User", new String[] { "SystemUserPrefs" });
            allCategories.put("MetaDataDescription", new String[] { "ReviewCustomFieldProperties" });

		final String mddTable = dialect.getNormalizedTableName(rawMddTableName);
		final String mddTableForFields = dialect.getNormalizedTableNameForFields(rawMddTableName);
		final String mddIdField = dialect.getNormalizedFieldName(mddTableForFields, "id");
		final String mddCategoryField = dialect.getNormalizedFieldName(mddTableForFields, "category");
		final String mddTypeField = dialect.getNormalizedFieldName(mddTableForFields, "type");
		final String mddRelatedField = dialect.getNormalizedFieldName(mddTableForFields, "related");
		final String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targetType");
			
		// HashMap order is not fixed; each category gets its own UPDATE, so the order matters only
		// for rows reached from more than one target type.
		for(Map.Entry<String, String[]> entry : allCategories.entrySet()) {
			String targetType = entry.getKey();
			
			for(String category : entry.getValue()) {
				// Collect the descriptions in this category.
				final List<Integer> mddIds = new ArrayList<Integer>();
				
				// First id set: every description whose category equals the current one.
				IQueryResultStream itr = executeQuery(connection.getConnection(), 10000, new StringBuilder()
					.append("SELECT mdd.").append(mddIdField)
					.append(" FROM ").append(mddTable).append(" mdd")
					.append(" WHERE ").append(dialect.getStringComparisonExpression("mdd." + mddCategoryField, "=", dialect.getStringConstant(category)))
					.toString());

				try {
					Object row[];
                    // read returns null at the end of the stream; the finally block closes the
                    // stream even if a conversion throws.
                    while ((row = itr.read()) != null) {
						mddIds.add(dialect.convertSqlToInteger(row[0]));
					}
				} finally {
					itr.close();
				}
					
					// Also collect the 'H' data types that descriptions in this category relate to.

				itr = executeQuery(connection.getConnection(), 10000, new StringBuilder()
					.append("SELECT mddt.").append(mddIdField)
					.append(" FROM ").append(mddTable).append(" mddt, ").append(mddTable).append(" mddv")
					.append(" WHERE ").append(dialect.getStringComparisonExpression("mddt." + mddCategoryField, "=", dialect.getStringConstant("DataTypes")))
					.append(" AND ").
		            append(dialect.getStringComparisonExpression("mddt."+mddTypeField, "=", dialect.getStringConstant('H')))
					.append(" AND ").append("mddv.").append(mddRelatedField).append("=").append("mddt.").append(mddIdField)
					.append(" AND ").append(dialect.getStringComparisonExpression("mddv." + mddCategoryField, "=", dialect.getStringConstant(category)))
		            .toString());
					
				// The 'H' type rows live in the DataTypes category, so the category filter above
				// misses them; they are reached through the related field of this category's
				// descriptions.
				try {
					Object row[];
                    while ((row = itr.read()) != null) {
						mddIds.add(dialect.convertSqlToInteger(row[0]));
					}
				} finally {
					itr.close();
				}

					// And the dropdown options for this category.

				itr = executeQuery(connection.getConnection(), 10000, getDropdownValueQueryPre512(category, false));
					
				// Third id set: the dropdown option descriptions for the category, found by
				// getDropdownValueQueryPre512.
				try {
					Object row[];
                    while ((row = itr.read()) != null) {
						mddIds.add(dialect.convertSqlToInteger(row[0]));
					}
				} finally {
					itr.close();
				}
				

				// The id list can hold duplicates, such as an 'H' type that several descriptions
				// relate to, and repeating an id in IN changes nothing. A row reached from
				// categories of different target types ends with the type of the entry processed
				// last.
				updateOrDeleteRowsByIds("UPDATE " + mddTable + " SET " + mddTableForFields + '.' + mddTargetTypeField + '=' + dialect.getStringConstant(targetType) + " WHERE " + mddTableForFields + '.' + mddIdField + " IN ({0})", mddIds);
			}
		}

	}	
	
	@Override
	public void upgradeDatabaseVersion510ToVersion511() {
		// Comments tagged with the wrong code whose text says they are no longer
		// tracked externally get the correct code.
		
		IDatabaseDialect dialect = connection.getDialect();
		
		// Fixes comments stored with type DMOP whose text contains the given phrase, setting their
		// type to DMNX.
		String tableComment = dialect.getNormalizedTableName("comment");
		// The column names are formed by adding "_type" and "_text" to the normalized table name
		// for fields.
		String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
		String fieldText = dialect.getNormalizedTableNameForFields("comment") + "_text";
		String sqlWrongCode = dialect.getStringConstant("DMOP"); // Old incorrect code
		String sqlRightCode = dialect.getStringConstant("DMNX"); // Correct code
		String sqlFieldMightBeWrong = dialect.getStringComparisonExpression(fieldType, "=", sqlWrongCode);
		String sqlTextContainsNotTrackedExternally = dialect.getSqlContainsString(fieldText, "No longer tracked externally");
		
		// Both conditions must hold, so DMOP comments without the phrase keep their code, and a
		// rerun finds no rows left to change.
		executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldMightBeWrong + " AND " + sqlTextContainsNotTrackedExternally);
	}
}
