/*
 * Upgrades the database schema one version step at a time from 811 to 824, and numbers the
 * pushpins stored in the page coordinate table. Each upgrade method does one of three things:
 * creates tables for new data classes through the engine's implementation data, adds or drops
 * columns through helpers such as addColumnIfNotAlreadyExists, or runs SQL built from table and
 * column names that the database dialect normalizes. Later steps use tables made by earlier ones;
 * for example, the 813 to 814 step reads ReviewChecklistItem, which the 811 to 812 step creates.
 * The methods share the protected connection and engine, which are read here but never assigned.
 * Any failure is logged as fatal and rethrown as a CollaboratorDatabaseException.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ChecklistItem;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GitHubReviewRelation;
import com.welvitro.ccollab.datamodel.JiraAssignment;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.RemoteUserMapping;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistEvent;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.VersionLocatableDataObjectBase;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
    /**
     * Supplies both the JDBC connection and the dialect. The 815 to 816 and 821 to 824 steps and
     * the pin numbering call getDialect on it directly, while the other steps call
     * getDatabaseDialect().
     */
    protected DatabaseConnection connection;
    /**
     * Used only through getImplData to create the table of a new data class. Each call passes the
     * class name plus "Data" and a schema version number.
     */
    protected Engine engine;

    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

    @Override
    public void upgradeDatabaseVersion811ToVersion812() {
        try {
            // new data tables for checklist
            engine.getImplData().createDataClass(Checklist.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ChecklistItem.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ReviewChecklistEvent.class.getName() + "Data", 812);
            engine.getImplData().createDataClass(ReviewChecklistItem.class.getName() + "Data", 812);

            // Modify Existing Tables
            addColumnIfNotAlreadyExists("ReviewTemplate", "checklistId", Integer.class, ReviewTemplate.checklistIdValidator, 0);
            // Existing rows receive the given default, 0 for checklistId and an empty string for
            // checklistName.
            addColumnIfNotAlreadyExists("Review", "checklistName", String.class, Review.checklistNameValidator, "");
        } catch (Exception e) {
            // Every step wraps its failure in the same way, so an error stops the upgrade at the
            // caller instead of being swallowed.
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion812ToVersion813() {
        try {
            // Table and field names pass through the dialect, so the raw SQL below uses the names
            // the database actually holds.
            IDatabaseDialect dialect = getDatabaseDialect();
            String templateTable = dialect.getNormalizedTableName("ReviewTemplate");
            String templateOriginalColumnName = dialect.getNormalizedFieldName("ReviewTemplate", "isChecklistMandatory");
            String templateNewColumnName = dialect.getNormalizedFieldName("ReviewTemplate", "isCLMandatory");

            // new column for ReviewTemplate
            addColumnIfNotAlreadyExists("ReviewTemplate", "isCLMandatory", Character.class, ReviewTemplate.isChecklistMandatoryValidator, 'N');
            // copy data from "isChecklistMandatory" to new column and delete "isChecklistMandatory"
            if (containsColumn(connection.getConnection(), templateTable, "isChecklistMandatory")) {
                // The copy and the drop run only while isChecklistMandatory still exists. Once it
                // has been dropped, running this step again skips this block and only the guarded
                // column add remains.
                String sql = "UPDATE " + templateTable + " SET " + templateNewColumnName + "=" + templateOriginalColumnName;
                executeQueryIgnoreResult(connection.getConnection(), sql);
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(templateTable, "isChecklistMandatory"));
            }
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion813ToVersion814() {
        try {
            IDatabaseDialect dialect = getDatabaseDialect();
            String reviewTable = dialect.getNormalizedTableName("Review");
            String reviewIdCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("Review"), "id");

            String checklistItemReviewCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("ReviewChecklistItem"), "reviewId");
            String checklistItemTable = dialect.getNormalizedTableName("ReviewChecklistItem");

            String checklistEventTable = dialect.getNormalizedTableName("ReviewChecklistEvent");
            String checklistEventReviewCol = dialect.getNormalizedFieldName(dialect.getNormalizedTableNameForFields("ReviewChecklistEvent"), "reviewId");

            // get review ids for review that doesn't exist
            String sql = "SELECT DISTINCT " + checklistItemReviewCol
                    + " FROM " + checklistItemTable + " LEFT OUTER JOIN " + reviewTable
                    + " ON (" + checklistItemReviewCol + " = " + reviewIdCol + " )"
                    + " WHERE " + reviewIdCol + " IS NULL ";
            // The LEFT OUTER JOIN keeps every checklist item row and leaves the review id NULL
            // where no review matches. The query therefore returns the distinct review ids that
            // items point to but that no review row carries. Example: items for reviews 3 and 9,
            // with only review 3 present, yield {9}.
            ResultSetQueryResultIterator results =
                executeQuery(
                        connection.getConnection(),
                        dialect.getMaximumLimit(),
                        sql);
            Object[] result = results.read();
            List<Integer> reviewIds = new ArrayList<Integer>();
            while (result != null) {
                // The driver may return the id as any Number subtype, so the value is converted
                // through Number before it is boxed as an Integer.
                reviewIds.add( (Integer) ((Number) result[0]).intValue());
                result = results.read();
            }
            // The whole result is read into the list and the iterator is closed before any delete
            // runs.
            results.close();

            // delete from ReviewChecklistItem and ReviewChecklistEvent
            updateOrDeleteRowsByIds("DELETE FROM " + checklistItemTable + " WHERE " + checklistItemReviewCol + " IN ( {0} )", reviewIds);
            updateOrDeleteRowsByIds("DELETE FROM " + checklistEventTable + " WHERE " + checklistEventReviewCol + " IN ( {0} )", reviewIds);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion814ToVersion815() {
        try {
            // The new role column accepts 0 to 999, and existing roles get 0.
            DataValidator validator = new DataValidator(0, 999);
            addColumnIfNotAlreadyExists("Role", "minNumberToFinishReview", Integer.class, validator, 0);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /* Resizes the title column of the notification table.
    */
    @Override
    public void upgradeDatabaseVersion815ToVersion816() {
        try {
            DataValidator titleValidator = new DataValidator(2, 255);
            // The 2 to 255 validator is handed to the dialect, which builds its own column-modify
            // statement for notification.title. The statement is logged before it runs.
            String sql = connection.getDialect().getSqlModifyColumn("notification", "title", String.class, titleValidator);
            log.warn("modifying notification table with query: " + sql);
            executeQueryIgnoreResult(connection.getConnection(), sql);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion816ToVersion817() {
        try {
            engine.getImplData().createDataClass(Conversation.class.getName() + "Data", 817);

            // Modify Existing Tables
            addColumnIfNotAlreadyExists("comment", "conversationId", Integer.class, VersionLocatableDataObjectBase.CONVERSATION_ID_DATA_VALIDATOR, 0);
            // The Conversation table is created first; existing comments and defects then get
            // conversationId 0.
            addColumnIfNotAlreadyExists("defect", "conversationId", Integer.class, VersionLocatableDataObjectBase.CONVERSATION_ID_DATA_VALIDATOR, 0);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion817ToVersion818() {
        try {
            engine.getImplData().createDataClass(UserVersionAction.class.getName() + "Data", 818);
            createComplexIndexes(817);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /**
     * Restores the default title and message of the Author Inspection notification template
     * when the stored title differs from the default one.
     */
    @Override
    public void upgradeDatabaseVersion818ToVersion819()   {
        try {
            IDatabaseDialect dialect = getDatabaseDialect();
            String tableName = dialect.getNormalizedTableName("NotificationTemplate");
            String tableNameForFields = dialect.getNormalizedTableNameForFields("NotificationTemplate");
            String titleFieldName = dialect.getNormalizedFieldName(tableNameForFields, "titleTemplate");
            String messageFieldName = dialect.getNormalizedFieldName(tableNameForFields, "messageTemplate");
            String idFieldName = dialect.getNormalizedFieldName(tableNameForFields, "id");

            // If the titles do not match, the Author Inspection template differs from the default and we need to update
            String sqlSelect =
                "SELECT " + titleFieldName
                    + " FROM " + tableName
                    + " WHERE " + idFieldName + " = 24";
            // Reads only the stored title of the template row with id 24. Only the first row of
            // the result is read, and the iterator is closed at once.
            ResultSetQueryResultIterator results =
                executeQuery(
                        connection.getConnection(),
                dialect.getMaximumLimit(),
                sqlSelect);
            Object[] resultObjs = results.read();
            results.close();
            if (resultObjs == null) {
                // Should not be the case all the time but return gracefully when upgrading old db
                // not containing the rows related to notification templates to avoid an error
                return;
            }

            String templateTitle = (String) resultObjs[0];

            // Load default notification templates
            Properties initialNotificationMessages = new Properties();
            // The defaults come from the NotificationMessages.properties resource beside
            // NotificationTemplate. The finally block closes the stream even when load throws.
            InputStream propsFile = NotificationTemplate.class.getResourceAsStream("NotificationMessages.properties");
            try {
                initialNotificationMessages.load(propsFile);
            } finally {
                propsFile.close();
            }

            String initialTitleTemplate =
                    initialNotificationMessages.getProperty(NotificationTemplate.TemplateType.AUTHOR_INSPECTION.getTitleResourceKey());
            String initialMessageTemplate =
                    initialNotificationMessages.getProperty(NotificationTemplate.TemplateType.AUTHOR_INSPECTION.getMessageResourceKey());

            // Check if default template match title
            // if not update template
            if (!initialTitleTemplate.equals(templateTitle)) {
                // Single quotes are doubled so the text stays one SQL string literal. For example,
                // it's becomes 'it''s'. The title and the message are replaced together on the
                // same row id 24.
                String sqlUpdate =
                    "UPDATE " + tableName
                        + " SET "
                            + titleFieldName + " = '" + initialTitleTemplate.replace("'", "''") + "',"
                            + " "
                            + messageFieldName +  " = '"
                            + (initialMessageTemplate == null ? null : initialMessageTemplate.replace("'", "''")) + "'"
                        + " WHERE "
                        + idFieldName + " = 24";

                executeQueryIgnoreResult(connection.getConnection(), sqlUpdate);
            }
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion819ToVersion820() {
        try {
            // Existing changelists get Engine.MIN_DATABASE_DATE as their uploadedDate. The
            // validator range is 0 to Integer.MAX_VALUE and is marked with since 819.
            DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(819);
            addColumnIfNotAlreadyExists("changelist", "uploadedDate", Date.class, validator, Engine.MIN_DATABASE_DATE);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion820ToVersion821() {
        try {
            engine.getImplData().createDataClass(RemoteUserMapping.class.getName() + "Data", 821);
            createComplexIndexes(821);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /** Adds the requiredElectronicSignature column to the Role table.
     */
    @Override
    public void upgradeDatabaseVersion821ToVersion822() {
        try {
            final String TABLE = "role";
            final String COLUMN = "requiredElectronicSignature";

            IDatabaseDialect dialect = connection.getDialect();
            String roleTableName = dialect.getNormalizedTableName(TABLE);
            String tableElectronicSignature = dialect.getNormalizedTableNameForFields(COLUMN);
            // The column is a one-character field that defaults to 'N'.
            addColumnIfNotAlreadyExists(roleTableName, tableElectronicSignature, Character.class, new DataValidator(1, 1).setSince(821), 'N');
            // The full column name is written as the table name, an underscore and the field name.
            // Every role row, old or new, is set to 'N'.
            String sqlUpdate = "UPDATE "+roleTableName+" SET "+roleTableName+"_"+tableElectronicSignature+" = 'N'";
            executeQueryIgnoreResult(connection.getConnection(), sqlUpdate);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion822ToVersion823() {
        try {
            engine.getImplData().createDataClass(RemoteSystem.class.getName() + "Data", 823);
            engine.getImplData().createDataClass(JiraAssignment.class.getName() + "Data", 822);
            engine.getImplData().createDataClass(GitHubReviewRelation.class.getName() + "Data", 822);
        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /**
     * Create a new remoteSystemId column and remove remoteService from the RemoteUserMapping table.
     */
    @Override
    public void upgradeDatabaseVersion823ToVersion824() {
        try {
            final String TABLE = "remoteUserMapping";
            final String REMOTE_SYSTEM_COLUMN = "remoteSystemId";
            final String REMOTE_SERVICE_COLUMN = "remoteService";

            IDatabaseDialect dialect = connection.getDialect();
            final String remoteUserMappingTableName = dialect.getNormalizedTableName(TABLE);
            final String tableRemoteSystemId = dialect.getNormalizedTableNameForFields(REMOTE_SYSTEM_COLUMN);
            final String tableRemoteService = dialect.getNormalizedTableNameForFields(REMOTE_SERVICE_COLUMN);

            // remoteSystemId is an object id with a foreign key to RemoteSystemData and defaults
            // to 0. No values are copied from remoteService before that column is dropped, so
            // existing mappings keep remoteSystemId 0.
            addColumnIfNotAlreadyExists(
                    remoteUserMappingTableName,
                    tableRemoteSystemId,
                    Integer.class,
                    DataValidator.getObjectId()
                            .setForeignKey(RemoteSystemData.class, false),
                    0);
            deleteColumnIfExists(remoteUserMappingTableName, tableRemoteService);

        } catch (Exception e) {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    /**
     * Numbers the pushpins of each review, changelist and file in the page coordinate table
     * and sets their initial version id.
     */
    @Override
    public void addPinNumberToPageCoordinate(boolean handleNotCompletedReviewOnly) {
        log.info("Start of pushpin numbering update process for " + (handleNotCompletedReviewOnly ? "NOT" :"") + " COMPLETED reviews.");
        IDatabaseDialect dialect = connection.getDialect();

        // Raw names that are turned below into the dialect's table names, prefixes and qualified
        // field names.
        final String pagecoordinate = "pagecoordinate";
        final String version = "version";
        final String review = "review";
        final String changelist = "changelist";
        final String joinreviewchangelist = "joinreviewchangelist";

        // Field Of pageCoordinate Table
        final String pagecoordinateTableName = dialect.getNormalizedTableName(pagecoordinate);
        final String pagecoordinateName = dialect.getNormalizedTableNameForFields(pagecoordinate);
        final String pagecoordinate_versionid = dialect.getNormalizedFieldName(pagecoordinateName, "versionid");
        final String pagecoordinate_pinnumber = dialect.getNormalizedFieldName(pagecoordinateName, "pinnumber");
        final String pagecoordinate_id = dialect.getNormalizedFieldName(pagecoordinateName, "id");
        final String pagecoordinate_initialVersionId = dialect.getNormalizedFieldName(pagecoordinateName, "initialVersionId");
        // Field Of version Table
        final String versionTableName = dialect.getNormalizedTableName(version);
        final String versionName = dialect.getNormalizedTableNameForFields(version);
        final String version_id = dialect.getNormalizedFieldName(versionName, "id");
        final String version_changelistid = dialect.getNormalizedFieldName(versionName, "changelistid");
        final String version_filepath = dialect.getNormalizedFieldName(versionName, "filepath");
        // Field Of review Table
        final String reviewTableName = dialect.getNormalizedTableName(review);
        final String reviewName = dialect.getNormalizedTableNameForFields(review);
        final String review_id = dialect.getNormalizedFieldName(reviewName, "id");
        final String review_phaseid = dialect.getNormalizedFieldName(reviewName, "phaseid");
        // Field Of changelist Table
        final String changelistTableName = dialect.getNormalizedTableName(changelist);
        final String changelistName = dialect.getNormalizedTableNameForFields(changelist);
        final String changelist_id = dialect.getNormalizedFieldName(changelistName, "id");
        final String changelist_scmid = dialect.getNormalizedFieldName(changelistName, "scmid");
        // Field Of joinReviewChangelist Table
        final String joinreviewchangelistTableName = dialect.getNormalizedTableName(joinreviewchangelist);
        final String joinreviewchangelistName = dialect.getNormalizedTableNameForFields(joinreviewchangelist);
        final String joinreviewchangelist_changelistid = dialect.getNormalizedFieldName(joinreviewchangelistName, "changelistid");
        final String joinreviewchangelist_reviewid = dialect.getNormalizedFieldName(joinreviewchangelistName, "reviewid");

        // Selects the page coordinates whose initial version id is still 0 or NULL and joins them
        // through version, changelist and the review-changelist join table to their review. The
        // ORDER BY puts all pins of one review, SCM id and file path next to each other, in id
        // order.
        StringBuilder pageCoordinateSQL = new StringBuilder(4096);
        pageCoordinateSQL.append(" SELECT p." + pagecoordinate_id + ", v." + version_filepath + ", c." + changelist_scmid + ", r." + review_id);
        pageCoordinateSQL.append(" FROM ");
        pageCoordinateSQL.append(pagecoordinateTableName + " p ");
        pageCoordinateSQL.append(" INNER JOIN " + versionTableName + " v on (p." + pagecoordinate_versionid + "= v." + version_id + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + changelistTableName + " c on (c." + changelist_id + " = v." + version_changelistid + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + joinreviewchangelistTableName + " j on (j." + joinreviewchangelist_changelistid + " = c." + changelist_id + ") ");
        pageCoordinateSQL.append(" INNER JOIN " + reviewTableName + " r on (r." + review_id + " = j." + joinreviewchangelist_reviewid + ") ");
        pageCoordinateSQL.append(" WHERE ");

        // A true flag selects reviews whose phase id is not 5; a false flag selects only phase 5.
        if(handleNotCompletedReviewOnly) {
            pageCoordinateSQL.append(review_phaseid  + " <> 5 ");
        } else {
            pageCoordinateSQL.append(review_phaseid  + " = 5 ");
        }

        pageCoordinateSQL.append(" and (p." + pagecoordinate_initialVersionId + " = 0 " + " or " +  " p."  + pagecoordinate_initialVersionId + " is null )");

        pageCoordinateSQL.append(" ORDER BY r." + review_id  + ", c." + changelist_scmid + ", v." + version_filepath + ", p." + pagecoordinate_id);

        // The prefix of a query for the smallest version id of one file within one review and
        // changelist SCM id. The WHERE conditions are appended each time a new group starts.
        StringBuilder baseVersionIdSQL = new StringBuilder(4096);
        baseVersionIdSQL.append("SELECT min(v." + version_id + ") FROM ");
        baseVersionIdSQL.append(versionTableName + " v ");
        baseVersionIdSQL.append(" INNER JOIN " + changelistTableName + " c on (c." + changelist_id + " = v." + version_changelistid + ") ");
        baseVersionIdSQL.append(" INNER JOIN " + joinreviewchangelistTableName + " j on (j." + joinreviewchangelist_changelistid + " = c." + changelist_id + ") ");
        baseVersionIdSQL.append(" INNER JOIN " + reviewTableName + " r on (r." + review_id + " = j." + joinreviewchangelist_reviewid + ") ");
        baseVersionIdSQL.append(" WHERE ");

        // The group state lives outside the outer loop. If the rows of one group are split across
        // two passes, its pin numbers keep counting instead of restarting.
        int indexPinNumber = -1;
        int currentReviewId = -1;
        int currentScmId = -1;
        String currentVersionFilepath = "";

        int currentInitialVersionId = -1;

        // The select runs again until a pass finds no row. Each update writes initialVersionId, so
        // a row given a non-zero id no longer matches the filter on the next pass.
        while(true) {
            ResultSetQueryResultIterator queryResults =
                executeQuery(
                    connection.getConnection(),
                    dialect.getMaximumLimit(),
                    pageCoordinateSQL.toString());

            int totalUpdatedRows = 0;
            Object[] result = queryResults.read();
            while( result != null ) {
                int pageCoordinateId = ((Number) result[0]).intValue();
                String versionFilepath = (String) result[1];
                int scmId = ((Number) result[2]).intValue();
                int reviewId = ((Number) result[3]).intValue();

                // A new group starts on the first row, or when the review, the SCM id or the file
                // path changes. Example: rows (review 7, scm 3, a.c, ids 10 and 11) followed by
                // (7, 3, b.c, id 12) get pins 1, 2 and then 1.
                if((currentReviewId == -1) ||  (currentVersionFilepath.equals(versionFilepath) == false) || (currentReviewId != reviewId) || (currentScmId != scmId)) {
                    indexPinNumber = 1;
                    currentReviewId = reviewId;
                    currentScmId = scmId;
                    currentVersionFilepath = versionFilepath;

                    StringBuilder initialVersionIdSQL = new StringBuilder(baseVersionIdSQL);
                    initialVersionIdSQL.append(" r." + review_id);
                    initialVersionIdSQL.append(" = ");
                    initialVersionIdSQL.append(currentReviewId);
                    initialVersionIdSQL.append(" and c." + changelist_scmid);
                    initialVersionIdSQL.append(" = ");
                    initialVersionIdSQL.append(currentScmId);
                    initialVersionIdSQL.append(" and v." + version_filepath);
                    initialVersionIdSQL.append(" = ");
                    // Only the file path is a string, so only it is quoted, with any inner single
                    // quotes doubled. The two ids are appended as plain integers.
                    initialVersionIdSQL.append("'" + currentVersionFilepath.replace("'","''") + "'");

                    Number tempVersionId =
                            (Number) executeQueryScalar(
                                    connection.getConnection(),
                                    initialVersionIdSQL.toString(),
                                    0);
                    // When the scalar query returns null, the group's initial version id becomes
                    // 0.
                    currentInitialVersionId = (tempVersionId != null) ? tempVersionId.intValue() : 0;
                }

                // The post-increment writes the current pin number and moves the counter on for
                // the next row of the group. Each page coordinate is updated by its own statement.
                String updateSQL = "UPDATE " + pagecoordinateTableName + " SET " + pagecoordinate_pinnumber + "=" + indexPinNumber++ + ", " +
                pagecoordinate_initialVersionId + " = " + currentInitialVersionId + " WHERE " + pagecoordinate_id + "=" + pageCoordinateId ;
                executeQueryIgnoreResult(connection.getConnection(), updateSQL);

                totalUpdatedRows++;
                result = queryResults.read();
            }
            queryResults.close();
            // A pass with no updated rows means nothing is left to number. Otherwise the count is
            // logged and the select runs again.
            if(totalUpdatedRows == 0) {
                return;
            }
            log.info(totalUpdatedRows + " pushpins were updated.");
        }
    }
}
