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

/**
 * Holds one upgrade step per schema version. Each upgradeDatabaseVersionXToVersionY method moves
 * the database from version X to Y. SQL is built from dialect-normalized table and field names, so
 * each statement fits the connected database.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
    
    protected DatabaseConnection connection;
    
    protected Engine engine;
    
    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

    /**
     * Sets the type of every comment matching the given SQL condition to the given type code.
     * @param typeCode the new comment type code
     * @param where the SQL condition selecting the comments
     */
    private void updateCommentTypeByContent(String typeCode, String where) {
        IDatabaseDialect dialect = connection.getDialect();
        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        String sqlTypeConstant = dialect.getStringConstant(typeCode);
        
        // The where text is added as it stands, so the caller must pass a complete SQL condition.
        // typeCode is quoted by the dialect.
        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlTypeConstant + " WHERE " + where);
    }
    
    /**
     * 3.5 to 3.6 upgrade. Any DEDT comments are changed to DCHG comments.
     */
    public void upgradeDatabaseVersion35ToVersion36() {
        IDatabaseDialect dialect = connection.getDialect();
        
        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        String sqlWrongCode = dialect.getStringConstant("DEDT");
        String sqlRightCode = dialect.getStringConstant("DCHG");
        // The dialect builds the string comparison, so its syntax matches the database.
        String sqlFieldIsWrong = dialect.getStringComparisonExpression(fieldType, "=", sqlWrongCode);
        
        // After one run no DEDT rows are left, so running it again changes nothing.
        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldIsWrong);
    }
    
    public void upgradeDatabaseVersion36ToVersion37() {
        IDatabaseDialect dialect = connection.getDialect();
        
        String privateFieldName = "privateView";
        
        // First, add a new 'privateView' column to the review table
        String sqlTableReview = dialect.getNormalizedTableName("review");
        String sqlReviewId    = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), "id");
        String sqlReviewPrivate = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("review"), privateFieldName);
        // The guard lets the step run again without adding the column twice. The default 'N'
        // leaves every existing review non-private. The flag update below runs whether or not the
        // column was just added.
        if (! containsColumn(connection.getConnection(), sqlTableReview, privateFieldName)) {
            String sql[] = dialect.getSqlAddColumn("review", privateFieldName, Character.class, null, "N");
            executeQueryIgnoreResult(connection.getConnection(), sql);
        }
        
        // Now set the privateView flag to 'Y' for all reviews whose 'Restricted' metadata value is 'Y'.
        
        // The resulting query will be something like:
        // SELECT     targetid
        // FROM         <SB>metadatadescription, <SB>metadatavaluecharacter
        // WHERE     <SB>metadatadescription.category = 'ReviewInternalFields'
        // AND <SB>metadatadescription.title = 'Restricted'
        // AND <SB>metadatavaluecharacter.fieldid = <SB>metadatadescription.id
        // AND <SB>metadatavaluecharacter.value = 'Y'
        
        String sqlMddTable      = dialect.getNormalizedTableName("metadatadescription");
        String sqlMddFieldTable = dialect.getNormalizedTableNameForFields("metadatadescription");
        String sqlMddCategory   = dialect.getNormalizedFieldName(sqlMddFieldTable, "category");
        String sqlMddTitle      = dialect.getNormalizedFieldName(sqlMddFieldTable, "title");
        String sqlMddId         = dialect.getNormalizedFieldName(sqlMddFieldTable, "id");
    
        String sqlMddCharValueTable      = dialect.getNormalizedTableName("metadatavaluecharacter");
        String sqlMddCharValueFieldTable = dialect.getNormalizedTableNameForFields("metadatavaluecharacter");
        String sqlMddCharValueFieldId    = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "fieldid");
        String sqlMddCharValueTargetId   = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "targetid");
        String sqlMddCharValue           = dialect.getNormalizedFieldName(sqlMddCharValueFieldTable, "value");
        
        String sqlIsCategory     = dialect.getStringComparisonExpression(sqlMddCategory, "=", dialect.getStringConstant("ReviewInternalFields"));
        String sqlIsTitle        = dialect.getStringComparisonExpression(sqlMddTitle,    "=", dialect.getStringConstant("Restricted"));
        // The ids are integers, so a plain '=' is used here instead of the dialect's string
        // comparison.
        String sqlIsValueField   = sqlMddCharValueFieldId + '=' + sqlMddId;
        String sqlIsValueY       = dialect.getStringComparisonExpression(sqlMddCharValue,"=", dialect.getStringConstant('Y'));
        
        String query = "SELECT " + sqlMddCharValueTargetId + " FROM " + sqlMddTable + ", " + sqlMddCharValueTable +
               " WHERE " + sqlIsCategory + " AND " + sqlIsTitle + " AND " + sqlIsValueField + " AND " + sqlIsValueY;
        
        // Takes at most 1000000 review ids from column 0.
        List<Integer> reviewIds = QueryResultStreamUtils.queryToIdList(executeQuery(connection.getConnection(), 1000000, query)); 
        log.info(reviewIds.size() + " reviews have 'private' meta-data: " + Strings.getDebugString(reviewIds));
        
        // updateOrDeleteRowsByIds fills {0} with the review ids.
        int numRowsAffected = updateOrDeleteRowsByIds("UPDATE " + sqlTableReview + " SET " + sqlReviewPrivate + "=" + dialect.getStringConstant('Y') + " WHERE " + sqlReviewId + " IN ( {0} )", reviewIds);
        log.info("Updated " + numRowsAffected + " reviews marked 'private' in review table");
    }
    
    /**
     * Create a persisted version of AppState.
     */
    public void upgradeDatabaseVersion37ToVersion38() {
        try {
            // Creates the table for the class named "AppStateData", marked as present from version
            // 38.
            engine.getImplData().createDataClass(AppState.class.getName() + "Data", 38);
        } catch (Exception e) {
            // The failure is logged and then rethrown wrapped, so the upgrade stops at this
            // version.
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }
    
    /**
     * Create external link entities
     */
    public void upgradeDatabaseVersion38ToVersion39() {
        // The same table is created again in the 503 to 504 step, with since-version 504.
        createExternalLinksTable(39);
    }

    /**
     * Creates the review creator and phase indices.
     */
    public void upgradeDatabaseVersion39ToVersion40() {
        createReviewCreatorAndPhaseIndices();
    }

    /**
     * Removes duplicate logins from the database.
     */
    public void upgradeDatabaseVersion40ToVersion41() {
        cleanUpDuplicateLogins();
    }
    
    /**
     * Migrates Role 'defect' permissions from 'X','N','F','Y'
     * to separate own and other privileges.
     * These are as follows (old code->new (own privs),new (other privs)):
     * 'X'->'N','N' (Can't do anything)
     * 'N'->'D','N' 
     * 'F'->'M','M' (Modify)
     * 'Y'->'D','D'
     */
    public void upgradeDatabaseVersion41ToVersion42() {
        IDatabaseDialect dialect = getDatabaseDialect();
        String table = dialect.getNormalizedTableName("Role");
        String tableForFields = dialect.getNormalizedTableNameForFields("Role");
        String canMarkDefectsFixed = dialect.getNormalizedFieldName(tableForFields, "canMarkDefectsFixed");
        // Once canMarkDefectsFixed has been dropped, the migration has already run, so returning
        // here keeps a repeat run from adding the columns twice.
        if(!containsColumn(connection.getConnection(), table, canMarkDefectsFixed)) {
            return;
        }
        
        // Add the new columns
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "ownDefectPrivileges", Character.class, new DataValidator(1,1).setSince(42), Character.valueOf('D')));
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn(table, "otherDefectPrivileges", Character.class, new DataValidator(1,1).setSince(42), Character.valueOf('D')));
        String ownDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "ownDefectPrivileges");
        String otherDefectPrivileges = dialect.getNormalizedFieldName(tableForFields, "otherDefectPrivileges");
        
        // Set appropriate values in new columns
        String update = new StringBuilder("UPDATE ").append(table)
                .append(" SET ").append(ownDefectPrivileges).append('=').append("{1}")
                .append(',').append(otherDefectPrivileges).append('=').append("{2}")
                .append(" WHERE ").append("{0}")
                .toString();
        String codeNone = dialect.getStringConstant('N');
        String codeModify = dialect.getStringConstant('M');
        String codeDelete = dialect.getStringConstant('D');
        String oldCodeNothingAllowed = dialect.getStringConstant('X');
        String oldCodeOwnOnly = dialect.getStringConstant('N');
        String oldCodeFixAny = dialect.getStringConstant('F');
        String oldCodeDeleteAny = dialect.getStringConstant('Y');
        // Every update selects rows by the old canMarkDefectsFixed column, which none of these
        // updates change, so the four can run in any order. All four must run before that column
        // is dropped at the end.
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update, 
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeNothingAllowed),
                codeNone, codeNone));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeOwnOnly),
                codeDelete, codeNone));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeFixAny),
                codeModify, codeModify));
        executeQueryIgnoreResult(connection.getConnection(), MessageFormat.format(update,
                dialect.getStringComparisonExpression(canMarkDefectsFixed, "=", oldCodeDeleteAny),
                codeDelete, codeDelete));
        
        // Drop the old column
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(table, "canMarkDefectsFixed"));
    }

    /**
     * Adds a userid column to the review-changelist join table and fills it with the user whose login
     * matches the changelist author, falling back to the system user.
     */
    public void upgradeDatabaseVersion500ToVersion501() {
        IDatabaseDialect dialect = connection.getDialect();

        // The whole fill-in runs only when the column is being added, so a second run leaves
        // existing userid values alone.
        if (!containsColumn(connection.getConnection(), dialect.getNormalizedTableName("joinreviewchangelist"), "userid")) {
            // Add a userid column, default it to system.

            String[] sql = dialect.getSqlAddColumn("joinreviewchangelist", "userid", Integer.class, null, engine.userGetSystem().getId());
            // Existing rows take the system user id as the column default until the UPDATE below
            // replaces it.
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

            // Highest id of a user whose login matches the changelist author

            String queryGetUploader = "(SELECT " + dialect.getSqlMaxFunction(tableUser + '.' + userIdColumn) + " FROM " +
                            tableChangelist + " LEFT OUTER JOIN " + tableUser + " ON (" + tableChangelist + '.' + changelistAuthorColumn + " = " + tableUser + '.' + userLoginColumn + ")" +
                            " WHERE (" + tableJoinReviewChangelist + '.' + joinReviewChangelistChangelistIdColumn + " = " + tableChangelist+ '.'+changelistIdColumn+"))";

            // This is a correlated subquery, run once per join row. MAX picks the highest user id
            // when several users share the author's login. The LEFT OUTER JOIN gives null when no
            // login matches, and the null-value function then falls back to the system user id.
            executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableJoinReviewChangelist + " SET " + joinReviewChangelistUserIdColumn + " = " +
                    dialect.getSqlNullValueFunction(queryGetUploader, engine.userGetSystem().getId().toString()));
        }
    }

    /**
     * Shifts every date field present in version 501 by the negated raw offset of the system time zone.
     */
    public void upgradeDatabaseVersion501ToVersion502() {
        Connection dbConn = connection.getConnection();
        IDatabaseDialect dialect = connection.getDialect();

        // getRawOffset is in milliseconds and leaves out daylight saving. It is negated and then
        // turned into seconds. Example: a zone at UTC-5 has a raw offset of -18000000 ms, which
        // gives "18000", so 18000 seconds are added to every date.
        String offset = String.valueOf(DatabaseUtils.convertMillisToUnixSeconds(UtcDateUtils.getSystemTimeZone().getRawOffset() * -1));

        for (Class<? extends DataObjectBase<?, ?>> clazz: Engine.getAllDataClasses()) {
            String sqlTableName = dialect.getNormalizedTableName(clazz.getName());
            String sqlTableFieldName = dialect.getNormalizedTableNameForFields(clazz.getName());

            for (DataFieldInfo field : Engine.getFields(clazz)) {
                // Only Date fields that exist at version 501 are shifted; fields added later are
                // left alone. Nothing here records that the shift was applied, so each call shifts
                // the dates again.
                if (Date.class.equals(field.getType()) && field.isPresentWhen(501)) {
                    String sqlFieldName = dialect.getNormalizedFieldName(sqlTableFieldName, field.getName());
                    String sqlDateModification = dialect.getSqlAddSeconds(sqlFieldName, offset);

                    executeQueryIgnoreResult(dbConn, "UPDATE " + sqlTableName + " SET " + sqlFieldName + "=" + sqlDateModification);
                }
            }
        }
    }

    public void upgradeDatabaseVersion502ToVersion503() {
        createNewTable(ScmConfig.class, true, 503);
        // Existing scm rows get scmConfigId 0.
        addColumnIfNotAlreadyExists("scm", "scmConfigId", Integer.class, Scm.FIELD_VALIDATOR_SCM_CONFIG_ID, 0);
    }

    /**
     * Retries creating the external links table.
     */
    public void upgradeDatabaseVersion503ToVersion504() {
        createExternalLinksTable(504);
    }

    public void upgradeDatabaseVersion504ToVersion505() {
        // This repeats the index creation from the 39 to 40 step.
        createReviewCreatorAndPhaseIndices();
    }

    /**
     * Adds the SCM match pattern columns to the SCM configuration table.
     */
    public void upgradeDatabaseVersion505ToVersion506() {
        // Each pattern column holds up to 255 characters, and existing rows get an empty string.
        DataValidator validator = new DataValidator(0, 255).setSince(506);
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternA", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternB", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternC", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternD", String.class, validator, "");
        addColumnIfNotAlreadyExists("scmConfig", "scmPatternE", String.class, validator, "");
    }

    /**
     * Recreates the Todo table.
     */
    public void upgradeDatabaseVersion506ToVersion507() {
        createNewTable(Todo.class, true, 507);
    }

    /**
     * Adds the restrict executable column to the SCM configuration table.
     */
    public void upgradeDatabaseVersion507ToVersion508() {
        DataValidator validator = new DataValidator(0, 255).setSince(508);
        addColumnIfNotAlreadyExists("scmConfig", "restrictExe", String.class, validator, "");
    }

    /**
     * Removes duplicate logins from the database.
     * This is same as the 40ToVersion 41 fix except for version number.
     */
    public void upgradeDatabaseVersion508ToVersion509() {
        // This repeats the cleanup from the 40 to 41 step.
        cleanUpDuplicateLogins();
    }

    /**
     * Add 'targetType' column to the meta data description table, specifying what types of objects it applies to.
     * Then populate the column by determining what category each data description field belongs to
     */
    public void upgradeDatabaseVersion509ToVersion510() {
        /** Mapping of entity class names to category names */
        Map<String, String[]> allCategories = new HashMap<String, String[]>();
        // Each key is the value written into targetType, and each value lists the categories that
        // get it. No category appears under two keys, so the order of the HashMap does not affect
        // which type a description row gets.
        allCategories.put("Review", new String[] {"AdminReviewFields", "ReviewInternalFields", "ReviewEnterpriseCategory"});
        allCategories.put("ReviewTemplate", new String[] {"TemplateCustomFields", "TemplateDisabledExternalLinks"});
        allCategories.put("Defect", new String[] {"AdminDefectFields", "SystemDefectFields"});
        allCategories.put("User", new String[] {"SystemUserPrefs"});
        allCategories.put("MetaDataDescription", new String[] {"ReviewCustomFieldProperties"});

        IDatabaseDialect dialect = connection.getDialect();

        // Add the column
        String rawMddTableName = "metadatadescription";
        // The limit of 30 characters fits the longest key, "MetaDataDescription", which has 19.
        addColumnIfNotAlreadyExists(rawMddTableName, "targetType",
                String.class, new DataValidator(0, 30).
                        setSince(510), "");

        // Now do the fix-up
        String mddTable = dialect.getNormalizedTableName("metadatadescription");
        String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
        String mddIdField = dialect.getNormalizedFieldName(mddTableForFields, "id");
        String mddCategoryField = dialect.getNormalizedFieldName(mddTableForFields, "category");
        String mddTypeField = dialect.getNormalizedFieldName(mddTableForFields, "type");
        String mddRelatedField = dialect.getNormalizedFieldName(mddTableForFields, "related");
        String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targetType");

        // For each category, ids are gathered from three queries into one list and then set in a
        // single update. A DataTypes header related to values in categories of two different
        // target types keeps the type of whichever entry is processed last, and HashMap iteration
        // order is not fixed.
        for (Map.Entry<String, String[]> entry: allCategories.entrySet()) {
            String targetType = entry.getKey();
            for (String category: entry.getValue()) {
                // Grab all mdd IDs for this category
                List<Integer> mddIds = new ArrayList<Integer>();
                {
                    // Reads at most 10000 rows. Column 0 is the description id.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), 10000,
                            "SELECT mdd." + mddIdField +
                                    " FROM " + mddTable + " mdd" +
                                    " WHERE " + dialect.getStringComparisonExpression("mdd." + mddCategoryField, "=", dialect.getStringConstant(category)));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        // Closing in finally releases the result stream even when read throws.
                        itr.close();
                    }
                }

                // Grab the data type header IDs whose related values belong to this category
                {
                    // Picks the DataTypes header rows (type 'H') that value rows of this category
                    // point to through related. A header with several such values is added once
                    // per value; repeated ids in the IN list do no harm.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), 10000,
                            "SELECT mddt." + mddIdField +
                            " FROM " + mddTable + " mddt, " + mddTable + " mddv" +
                            " WHERE " + dialect.getStringComparisonExpression("mddt." + mddCategoryField, "=", dialect.getStringConstant("DataTypes")) +
                            " AND " + dialect.getStringComparisonExpression("mddt." + mddTypeField, "=", dialect.getStringConstant('H')) +
                            " AND " + "mddv." + mddRelatedField + "=" + "mddt." + mddIdField +
                            " AND " + dialect.getStringComparisonExpression("mddv." + mddCategoryField, "=", dialect.getStringConstant(category)));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        itr.close();
                    }
                }

                // Grab all MDD dropdown value IDs for this category
                {
                    // Column 0 of each row from this query is taken as a description id.
                    IQueryResultStream itr = executeQuery(connection.getConnection(), 10000, getDropdownValueQueryPre512(category, false));
                    try {
                        Object[] row;
                        while ((row = itr.read()) != null) {
                            mddIds.add(dialect.convertSqlToInteger(row[0]));
                        }
                    } finally {
                        itr.close();
                    }
                }

                // Now we've got our items, apply the target type
                updateOrDeleteRowsByIds("UPDATE " + mddTable + " SET " + mddTableForFields + '.' + mddTargetTypeField + '=' + dialect.getStringConstant(targetType) +
                    " WHERE " + mddTableForFields + '.' + mddIdField + " IN ({0})", mddIds);
            }
        }
    }

    /**
     * Changes DMOP comments whose text says the item is no longer tracked externally to DMNX.
     */
    public void upgradeDatabaseVersion510ToVersion511() {
        IDatabaseDialect dialect = connection.getDialect();

        String tableComment = dialect.getNormalizedTableName("comment");
        String fieldType = dialect.getNormalizedTableNameForFields("comment") + "_type";
        // Column names are built by adding "_type" and "_text" to the table's field prefix, not
        // through getNormalizedFieldName.
        String fieldText = dialect.getNormalizedTableNameForFields("comment") + "_text";
        String sqlWrongCode = dialect.getStringConstant("DMOP");
        String sqlRightCode = dialect.getStringConstant("DMNX");
        String sqlFieldMightBeWrong = dialect.getStringComparisonExpression(fieldType, "=", sqlWrongCode);
        // Both conditions must hold, so only DMOP comments that contain this text change. Once
        // changed, they no longer match, and a repeat run changes nothing.
        String sqlTextContainsNotTrackedExternally = dialect.getSqlContainsString(fieldText, "No longer tracked externally");

        executeQueryIgnoreResult(connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldMightBeWrong + " AND " + sqlTextContainsNotTrackedExternally);
    }


}
