/*
 * Defines the schema upgrade steps 880 to 886, grouped under three 13.x release labels.
 * DatabaseConverter13 acts as the IConverterProps from which every nested step reads its
 * connection, dialect and engine data store, and createConverters returns the steps in ascending
 * order. Each step's doConvert changes the schema through DatabaseHelper or through raw SQL built
 * from the dialect's normalized names. Step 880 moves checklist links off ReviewTemplate into new
 * join tables, so it must copy the data before it drops the old columns.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.helpers.DatabaseHelper;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistEvent;
import com.welvitro.ccollab.datamodel.ReviewChecklistEventData;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewChecklistItemData;
import com.welvitro.ccollab.datamodel.ReviewChecklists;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;

public class DatabaseConverter13 extends BaseDatabaseConverter {
    public DatabaseConverter13(DatabaseConnection connection, ICollaboratorStoredProcedures storedProcedures) {
        super(connection, storedProcedures);
    }

    /**
     * Release labels passed with each step number: 13.0 covers steps 880 and 881, 13.1 covers 882
     * and 883, and 13.3 covers 884 to 886.
     */
    private static final String RELEASE_VERSION_13_000 = "13.0.13000";
    private static final String RELEASE_VERSION_13_100 = "13.1.13100";
    private static final String RELEASE_VERSION_13_300 = "13.3.13300";

    /**
     * Builds a new list on each call, ordered by ascending step number. Each step is given this
     * object as its IConverterProps, so all of them read their connection and dialect from the
     * same place.
     */
    @Override
    protected List<IDatabaseConverter> createConverters() {
        List<IDatabaseConverter> converters = new ArrayList<>();

        converters.add(new Version880Converter(this));
        converters.add(new Version881Converter(this));
        converters.add(new Version882Converter(this));
        converters.add(new Version883Converter(this));
        converters.add(new Version884Converter(this));
        converters.add(new Version885Converter(this));
        converters.add(new Version886Converter(this));

        return converters;
    }

    /**
     * Moves each review template's single checklist into the many-to-many tables
     * ReviewTemplateChecklists and ReviewChecklists. It then stamps existing checklist items and
     * events with that checklist's id and drops the old single-checklist columns.
     */
    private static class Version880Converter extends BaseVersionConverter {
        Version880Converter(IConverterProps converterProps) {
            super(converterProps, 880, RELEASE_VERSION_13_000);
        }

        @Override
        protected void doConvert(Engine engine) {
            IEngineImplementationDataStore engineDataStore = converterProps.getEngineDataStore();
            DatabaseConnection connection = converterProps.getConnection();
            final IDatabaseDialect dialect = converterProps.getDialect();

            // The join tables must exist before the INSERT ... SELECT statements below write into
            // them.
            DatabaseHelper.createNewTable(connection, engineDataStore, ReviewTemplateChecklists.class, true, 881);
            DatabaseHelper.createNewTable(connection, engineDataStore, ReviewChecklists.class, true, 881);

            // Both columns are added with default 0, so rows that the updates below do not reach
            // keep checklistId 0 rather than NULL.
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, ReviewChecklistItem.class.getSimpleName(), "checklistId", Integer.class, ReviewChecklistItemData.Validators.CHECKLIST_ID, 0);
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, ReviewChecklistEvent.class.getSimpleName(), "checklistId", Integer.class, ReviewChecklistEventData.Validators.CHECKLIST_ID, 0);

            // Every table and field name in the SQL below goes through the dialect, so the
            // statements use the same normalized table names and per-table field prefixes that the
            // dialect produces.
            final String reviewTemplateTable = dialect.getNormalizedTableName(ReviewTemplate.class.getSimpleName());
            final String reviewTemplatePrefix = dialect.getNormalizedTableNameForFields(reviewTemplateTable);
            final String rtID = dialect.getNormalizedFieldName(reviewTemplatePrefix, "id");
            final String rtCL = dialect.getNormalizedFieldName(reviewTemplatePrefix, "checklistId");
            final String rtCM = dialect.getNormalizedFieldName(reviewTemplatePrefix, "isCLMandatory");

            final String reviewTable = dialect.getNormalizedTableName(Review.class.getSimpleName());
            final String reviewPrefix = dialect.getNormalizedTableNameForFields(reviewTable);
            final String rvID = dialect.getNormalizedFieldName(reviewPrefix, "id");
            final String rvCFT = dialect.getNormalizedFieldName(reviewPrefix, "customFieldTemplateId");

            final String checklistTable = dialect.getNormalizedTableName(Checklist.class.getSimpleName());
            final String checklistPrefix = dialect.getNormalizedTableNameForFields(checklistTable);
            final String clID = dialect.getNormalizedFieldName(checklistPrefix, "id");

            final String reviewChecklistItemsTable = dialect.getNormalizedTableName(ReviewChecklistItem.class.getSimpleName());
            final String rclItemsPrefix = dialect.getNormalizedTableNameForFields(reviewChecklistItemsTable);
            final String rclItemsClID = dialect.getNormalizedFieldName(rclItemsPrefix, "checklistId");
            final String rclItemsRvID = dialect.getNormalizedFieldName(rclItemsPrefix, "reviewId");

            final String reviewChecklistEventTable = dialect.getNormalizedTableName(ReviewChecklistEvent.class.getSimpleName());
            final String rclEventPrefix = dialect.getNormalizedTableNameForFields(reviewChecklistEventTable);
            final String rclEventClID = dialect.getNormalizedFieldName(rclEventPrefix, "checklistId");
            final String rclEventRvID = dialect.getNormalizedFieldName(rclEventPrefix, "reviewId");

            final String reviewTemplateChecklistsTable = dialect.getNormalizedTableName(ReviewTemplateChecklists.class.getSimpleName());
            final String reviewTemplateChecklistsPrefix = dialect.getNormalizedTableNameForFields(reviewTemplateChecklistsTable);
            final String rtCLIsMandatory = dialect.getNormalizedFieldName(reviewTemplateChecklistsPrefix, "isMandatory");
            final String rtCLIsDefault = dialect.getNormalizedFieldName(reviewTemplateChecklistsPrefix, "isDefault");
            final String rtCLChecklistId = dialect.getNormalizedFieldName(reviewTemplateChecklistsPrefix, "checklistId");
            final String rtCLReviewTemplateId = dialect.getNormalizedFieldName(reviewTemplateChecklistsPrefix, "reviewTemplateId");

            final String reviewChecklistsTable = dialect.getNormalizedTableName(ReviewChecklists.class.getSimpleName());
            final String reviewChecklistsPrefix = dialect.getNormalizedTableNameForFields(reviewChecklistsTable);
            final String rclChecklistId = dialect.getNormalizedFieldName(reviewChecklistsPrefix, "checklistId");
            final String rclReviewId = dialect.getNormalizedFieldName(reviewChecklistsPrefix, "reviewId");

            // Copies each template's checklist into a template-checklist row, carries
            // isCLMandatory over as isMandatory and marks the row as default with 'Y'. Templates
            // whose checklistId is 0 or NULL get no row. Example: template 5 with checklistId 7
            // and isCLMandatory 'N' yields (7, 5, 'N', 'Y').
            final StringBuilder rtCLQuery = new StringBuilder()
                    .append("INSERT INTO ").append(reviewTemplateChecklistsTable).append(" (").append(rtCLChecklistId).append(", ").append(rtCLReviewTemplateId).append(", ").append(rtCLIsMandatory).append(", ").append(rtCLIsDefault).append(") ")
                    .append(" SELECT ").append(rtCL).append(", ").append(rtID).append(", ").append(rtCM).append(", ").append(dialect.getStringConstant("Y"))
                    .append(" FROM ").append(reviewTemplateTable)
                    .append(" WHERE ").append(rtCL).append(" > 0 and ").append(rtCL).append(" is not null ");

            DatabaseHelper.executeQueryIgnoreResult(connection, rtCLQuery.toString());

            // Links each review to the checklist of the template that its customFieldTemplateId
            // points at. Example: review 20 with customFieldTemplateId 5 joins template 5 above
            // and yields (7, 20). Reviews whose template has no checklist are skipped.
            final StringBuilder rvCLQuery = new StringBuilder()
                    .append("INSERT INTO ").append(reviewChecklistsTable).append(" (").append(rclChecklistId).append(", ").append(rclReviewId).append(") ")
                    .append("SELECT t.").append(rtCL).append(", r.").append(rvID)
                    .append(" FROM ").append(reviewTable).append(" r")
                    .append(" INNER JOIN ").append(reviewTemplateTable).append(" t ON (r.").append(rvCFT).append(" = t.").append(rtID).append(")")
                    .append(" WHERE t.").append(rtCL).append(" > 0 and t.").append(rtCL).append(" is not null ");
            DatabaseHelper.executeQueryIgnoreResult(connection, rvCLQuery.toString());

            // Sets each item's checklistId from its review's template, joining Checklist so that
            // the id must name an existing checklist. The WHERE EXISTS repeats the scalar subquery
            // so that only items with a match are updated; without it, SQL would set unmatched
            // items to NULL. Example: an item with reviewId 20 gets 7 when checklist 7 exists, and
            // otherwise keeps 0.
            final StringBuilder rclItemsQuery = new StringBuilder()
                    .append("UPDATE ").append(reviewChecklistItemsTable).append(" SET ").append(reviewChecklistItemsTable).append(".").append(rclItemsClID).append(" = (")
                    .append(" SELECT c.").append(clID).append(" FROM ").append(reviewTable).append(" r ")
                    .append(" INNER JOIN ").append(reviewTemplateTable).append(" t ON (t.").append(rtID).append(" = r.").append(rvCFT).append(") ")
                    .append(" INNER JOIN ").append(checklistTable).append(" c on (c.").append(clID).append(" = t.").append(rtCL).append(") ")
                    .append(" WHERE ").append(reviewChecklistItemsTable).append(".").append(rclItemsRvID).append(" = r.").append(rvID).append(")")
                    .append(" WHERE EXISTS (")
                    .append(" SELECT c.").append(clID).append(" FROM ").append(reviewTable).append(" r ")
                    .append(" INNER JOIN ").append(reviewTemplateTable).append(" t ON (t.").append(rtID).append(" = r.").append(rvCFT).append(") ")
                    .append(" INNER JOIN ").append(checklistTable).append(" c on (c.").append(clID).append(" = t.").append(rtCL).append(") ")
                    .append(" WHERE ").append(reviewChecklistItemsTable).append(".").append(rclItemsRvID).append(" = r.").append(rvID).append(")");
            DatabaseHelper.executeQueryIgnoreResult(connection, rclItemsQuery.toString());

            // Runs the same correlated update as for items, this time on checklist events keyed by
            // their reviewId.
            final StringBuilder rclEventQuery = new StringBuilder()
                    .append("UPDATE ").append(reviewChecklistEventTable).append(" SET ").append(reviewChecklistEventTable).append(".").append(rclEventClID).append(" = (")
                    .append(" SELECT c.").append(clID).append(" FROM ").append(reviewTable).append(" r ")
                    .append(" INNER JOIN ").append(reviewTemplateTable).append(" t ON (t.").append(rtID).append(" = r.").append(rvCFT).append(") ")
                    .append(" INNER JOIN ").append(checklistTable).append(" c on (c.").append(clID).append(" = t.").append(rtCL).append(") ")
                    .append(" WHERE ").append(reviewChecklistEventTable).append(".").append(rclEventRvID).append(" = r.").append(rvID).append(")")
                    .append(" WHERE EXISTS (")
                    .append(" SELECT c.").append(clID).append(" FROM ").append(reviewTable).append(" r ")
                    .append(" INNER JOIN ").append(reviewTemplateTable).append(" t ON (t.").append(rtID).append(" = r.").append(rvCFT).append(") ")
                    .append(" INNER JOIN ").append(checklistTable).append(" c on (c.").append(clID).append(" = t.").append(rtCL).append(") ")
                    .append(" WHERE ").append(reviewChecklistEventTable).append(".").append(rclEventRvID).append(" = r.").append(rvID).append(")");
            DatabaseHelper.executeQueryIgnoreResult(connection, rclEventQuery.toString());
            
            //Now remove the old checklist fields from the review template and review tables.
            DatabaseHelper.deleteColumnIfExists(connection, ReviewTemplate.class.getSimpleName(), "isCLMandatory");
            // These drops must stay after the queries above, because those queries read
            // checklistId and isCLMandatory from ReviewTemplate.
            DatabaseHelper.deleteColumnIfExists(connection, ReviewTemplate.class.getSimpleName(), "checklistid");
            DatabaseHelper.deleteColumnIfExists(connection, Review.class.getSimpleName(), "checklistName");
        }
    }

    /**
     * Step 881 adds an index on the reviewId column of the normalized RemoteSystemReviewRelation
     * table, and the dialect generates the index SQL.
     */
    private static class Version881Converter extends BaseVersionConverter {
        Version881Converter(IConverterProps converterProps) {
            super(converterProps, 881, RELEASE_VERSION_13_000);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();
            final IDatabaseDialect dialect = converterProps.getDialect();

            final String remoteSysReviewTable = dialect.getNormalizedTableName(RemoteSystemReviewRelation.class.getSimpleName());

            DatabaseHelper.quietExecuteAddIndex(connection,
                    dialect.getSqlAddIndex(remoteSysReviewTable, "reviewId"),
                    "RemoteSystemReviewRelation.reviewId");
        }
    }

    private static class Version882Converter extends BaseVersionConverter {
        Version882Converter(IConverterProps converterProps) {
            super(converterProps, 882, RELEASE_VERSION_13_100);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();

            // Existing ReviewEvent rows get ref3Id 0, which lies inside the validator's range of 0
            // to Integer.MAX_VALUE.
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, "ReviewEvent", "ref3Id", Integer.class, new DataValidator(0, Integer.MAX_VALUE, true), 0);
        }
    }

    private static class Version883Converter extends BaseVersionConverter {
        Version883Converter(IConverterProps converterProps) {
            super(converterProps, 883, RELEASE_VERSION_13_100);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();

            // Existing Version rows get the name() string of the ASPOSE enum constant as their
            // default; the validator bounds are 0 and 255.
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, "Version", "pageconverterframework", String.class, new DataValidator(0, 255), SystemGlobals.PageConverterFramework.ASPOSE.name());
        }
    }

    private static class Version884Converter extends BaseVersionConverter {
        Version884Converter(IConverterProps converterProps) {
            super(converterProps, 884, RELEASE_VERSION_13_300);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();

            // The column is added with default 'N' before the admin update, so every existing user
            // starts without the flag. Only the users that usersFindAdmins returns are then set to
            // true, and saveAll persists those changes.
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, "User",
                    "createremotesystems", Character.class, new DataValidator(1, 1), 'N');
            engine.usersFindAdmins().forEach(user -> user.setCreateRemoteSystems(true));
            engine.saveAll();
        }
    }

    private static class Version885Converter extends BaseVersionConverter {
        Version885Converter(IConverterProps converterProps) {
            super(converterProps, 885, RELEASE_VERSION_13_300);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();

            // Drops the indexes on all three ReviewEvent reference columns, including ref3Id,
            // which step 882 added.
            DatabaseHelper.removeColumnIndex(connection, "ReviewEvent",
                    "ref1Id");
            DatabaseHelper.removeColumnIndex(connection, "ReviewEvent",
                    "ref2Id");
            DatabaseHelper.removeColumnIndex(connection, "ReviewEvent",
                    "ref3Id");
        }
    }

    private static class Version886Converter extends BaseVersionConverter {
        Version886Converter(IConverterProps converterProps) {
            super(converterProps, 886, RELEASE_VERSION_13_300);
        }

        @Override
        protected void doConvert(Engine engine) {
            DatabaseConnection connection = converterProps.getConnection();

            // Both ReviewTemplate flags default to Engine.CHAR_Y, so existing templates get that
            // value for isCommentsDuringRework and for isCommentsAfterDeadline.
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, ReviewTemplate.class.getSimpleName(),
                    "isCommentsDuringRework", Character.class,
                    new DataValidator(1, 1), Engine.CHAR_Y);
            DatabaseHelper.addColumnIfNotAlreadyExists(connection, ReviewTemplate.class.getSimpleName(),
                    "isCommentsAfterDeadline", Character.class,
                    new DataValidator(1, 1), Engine.CHAR_Y);
        }
    }
}
