/*
 * Upgrades the collaborator database one version at a time, from 517 up to 527, with one method
 * per step from version N to N+1. Each step gets dialect-specific table and column names from the
 * shared connection's IDatabaseDialect, builds SQL text from them, and runs it on the same
 * connection. The steps create the group and notification template tables, add and backfill
 * columns, seed an "All Users" group and default notification templates, replace a role column,
 * set a blank SCM provider, and delete duplicate integer meta-data rows. Steps must run in version
 * order because later ones write to tables that earlier ones create; for example, 520 fills tables
 * created in 518.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupAncestry;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupGroups;
import com.welvitro.ccollab.datamodel.GroupUsers;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Triplet;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Hashing;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    /**
     * Shared by every upgrade step as the source of both the dialect and the JDBC connection; it
     * must be set before any step runs, since each method dereferences it without a null check.
     */
    protected DatabaseConnection connection;

    /**
     * Records fatal SQL failures in the insert-heavy steps and reports the duplicate rows removed
     * in the 527 step.
     */
    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

    /**
     * Creates the group description, group-to-group, group-to-user and group ancestry tables, each
     * passed 518 as its version. The 520 step inserts into three of these tables, so this step has
     * to run before it.
     */
    @Override
    public void upgradeDatabaseVersion517ToVersion518()
    {
        createNewTable(GroupDescription.class, true, 518);
        createNewTable(GroupGroups.class, true, 518);
        createNewTable(GroupUsers.class, true, 518);
        createNewTable(GroupAncestry.class, true, 518);
    }

    /**
     * Adds a date-typed startDate column to activity and fills it from the existing startSecs
     * column, converting in SQL rather than in Java.
     */
    @Override
    public void upgradeDatabaseVersion518ToVersion519()
    {
        IDatabaseDialect dialect = connection.getDialect();

        // Add the new startDate field and fill it from the existing startSecs data; startSecs itself stays.
        final String sqlStartDate = dialect.getNormalizedTableNameForFields( "activity" ) + "_startDate";
        // Column names here are built by adding a suffix to the dialect's field prefix for the
        // table, not by calling getNormalizedFieldName.
        final String sqlStartSecs = dialect.getNormalizedTableNameForFields( "activity" ) + "_startSecs";
        // Holds a SQL expression, not a value; the database evaluates it once per row during the
        // UPDATE, so a startSecs of 86400 becomes the date one day after the Unix epoch.
        final String sqlSecsToDate = dialect.getSqlConvertUnixSecondsToDateTime( sqlStartSecs );

        // Allows values from 0 to Integer.MAX_VALUE and marks the column through setSince with
        // version 519.
        DataValidator validator = new DataValidator( 0, Integer.MAX_VALUE ).setSince( 519 );
        // Engine.MIN_DATABASE_DATE is passed as the column's default value. The UPDATE below has
        // no WHERE clause, so every row's startDate is overwritten from startSecs whatever this
        // call leaves in place.
        addColumnIfNotAlreadyExists( "activity", "startDate", Date.class, validator, Engine.MIN_DATABASE_DATE );

        // Gives, for example, "UPDATE activity SET activity_startDate = <conversion of
        // activity_startSecs>" once the dialect names are filled in.
        final String sqlUpdateColumn = Strings.substitute( "UPDATE {0} SET {1} = {2}",
                dialect.getNormalizedTableName( "activity" ),
                sqlStartDate,
                sqlSecsToDate );

        executeQueryIgnoreResult( connection.getConnection(), sqlUpdateColumn );
    }

    /**
     * Seeds a built-in "All Users" group, makes every existing user a member, and records the
     * group in the ancestry table.
     */
    @Override
    public void upgradeDatabaseVersion519ToVersion520()
    {
        IDatabaseDialect dialect = connection.getDialect();

        // Normalized table and field names for the group description.
        String groupTable = dialect.getNormalizedTableName( "GroupDescription" );
        String groupTableForFields = dialect.getNormalizedTableNameForFields( "GroupDescription" );

        // Every field name goes through the dialect with the table's field prefix, so the column
        // names in the generated SQL match the naming the dialect uses for these tables.
        String groupIdField = dialect.getNormalizedFieldName( groupTableForFields, "id" );
        String groupGuidField = dialect.getNormalizedFieldName( groupTableForFields, "guid" );
        String groupTypeField = dialect.getNormalizedFieldName( groupTableForFields, "type" );
        String groupTitleField = dialect.getNormalizedFieldName( groupTableForFields, "title" );
        String groupDescriptionField = dialect.getNormalizedFieldName( groupTableForFields, "description" );
        String groupReportingOnlyField = dialect.getNormalizedFieldName( groupTableForFields, "reportingOnly" );

        String groupUsersTable = dialect.getNormalizedTableName( "GroupUsers" );
        String groupUsersTableForFields = dialect.getNormalizedTableNameForFields( "GroupUsers" );

        String groupUsersGroupIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "groupId" );
        String groupUsersUserIdField = dialect.getNormalizedFieldName( groupUsersTableForFields, "userId" );

        String groupAncestryTable = dialect.getNormalizedTableName( "GroupAncestry" );
        String groupAncestryTableForFields = dialect.getNormalizedTableNameForFields( "GroupAncestry" );

        String groupAncestryIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "id" );
        String groupAncestryAncestorIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "ancestorId" );
        String groupAncestryDescendantIdField = dialect.getNormalizedFieldName( groupAncestryTableForFields, "descendantId" );

        String userTable = dialect.getNormalizedTableName( "User" );
        String userTableForFields = dialect.getNormalizedTableNameForFields( "User" );
        String userIdField = dialect.getNormalizedFieldName( userTableForFields, "id" );

        // The id column is left out so the database assigns it. Placeholders {0} to {4} receive
        // SQL literals that are already quoted by the dialect, in the order guid, type, title,
        // description, reporting-only.
        final String insertGroupSqlPattern = new StringBuilder( "INSERT INTO " ).append( groupTable ).append( '(' )
                .append( groupGuidField ).append( ',' )
                .append( groupTypeField ).append( ',' )
                .append( groupTitleField ).append( ',' )
                .append( groupDescriptionField ).append( ',' )
                .append( groupReportingOnlyField )
                .append( ')' )
                .append( " VALUES (" )
                .append( "{0}," )
                .append( "{1}," )
                .append( "{2}," )
                .append( "{3}," )
                .append( "{4}" )
                .append( ')' )
                .toString();

        // Two placeholders take the ancestor id and the descendant id as integer literals.
        final String insertGroupAncestrySqlPattern = new StringBuilder( "INSERT INTO " ).append( groupAncestryTable ).append( '(' )
                .append( groupAncestryAncestorIdField ).append( ',' )
                .append( groupAncestryDescendantIdField )
                .append( ')' )
                .append( " VALUES (" )
                .append( "{0}," )
                .append( "{1}" )
                .append( ')' )
                .toString();

        // An SQLException at any of the three steps skips the steps after it; rows inserted before
        // the failure are not removed by this method.
        try
        {
            // First, create the built-in "All Users" group.
            String insertSql = Strings.substitute( insertGroupSqlPattern,
                    dialect.getStringConstant( Hashing.getGuid() ), // guid
                    dialect.getStringConstant( 'E' ), // type
                    dialect.getStringConstant( "All Users" ), // title
                    dialect.getStringConstant( "Built-in Group containing all Users" ), // description
                    dialect.getStringConstant( 'Y' ) ); // reporting only

            // The returned Integer is the id generated for the new group; both later statements
            // use it, so this insert must come first.
            final Integer allUsersId = connection.executeInsertStatement( groupTable, groupIdField, insertSql, false );

            // Second, add every user to the new group.
            insertSql = new StringBuilder( "INSERT INTO " ).append( groupUsersTable ).append( '(' )
                    .append( groupUsersGroupIdField ).append( ',' )
                    .append( groupUsersUserIdField )
                    .append( ')' )
                    .append( " SELECT " )
                    .append( dialect.getIntegerConstant( allUsersId ) ).append( ',' )
                    .append( userIdField )
                    .append( " FROM " )
                    .append( userTable )
                    .toString();
            executeQueryIgnoreResult( connection.getConnection(), insertSql );

            // Last, define new ancestral record for new group in group ancestry table.
            insertSql = Strings.substitute( insertGroupAncestrySqlPattern, dialect.getIntegerConstant( allUsersId ), dialect.getIntegerConstant( allUsersId ) );
            connection.executeInsertStatement( groupAncestryTable, groupAncestryIdField, insertSql, false );
        } catch ( SQLException e )
        {
            log.fatal( "Could upgrade from database version 519 to 520", e );
            // The method has no throws clause, so CollaboratorDatabaseException must be unchecked;
            // it wraps the SQLException and carries it to the caller.
            throw new CollaboratorDatabaseException( e );
        }
    }

    /**
     * Does nothing; the change from 520 to 521 needs no schema or data work here.
     */
    @Override
    public void upgradeDatabaseVersion520ToVersion521()
    {
    }

    /**
     * Reuses the 41-to-42 upgrade step unchanged as the step from 521 to 522.
     */
    @Override
    public void upgradeDatabaseVersion521ToVersion522()
    {
        upgradeDatabaseVersion41ToVersion42();
    }

    /**
     * Creates the NotificationTemplate table and then inserts 36 default templates, with codes 1
     * through 36, one row per template.
     */
    @Override
    public void upgradeDatabaseVersion522ToVersion523()
    {
        createNewTable(NotificationTemplate.class, true, 523);

        // Template code, title template and message template of each default notification.
        final List<Triplet<Integer, String, String>> templateData = Arrays.asList(

                Triplet.of( 1,
                            "Review #${review.id} complete",
                            "Review #${review.id}: \"${review.title}\" is complete." ),

                Triplet.of( 2,
                            "Review #${review.id} complete and contains unread messages",
                            "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nThank you for participating." ),

                Triplet.of( 3,
                            "Resume inspection on Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),

                Triplet.of( 4,
                            "Review #${review.id} cancelled",
                            "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),

                Triplet.of( 5,
                            "New files in Review #${review.id}",
                            "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),

                Triplet.of( 6,
                            "New files in Review #${review.id}",
                            "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),

                Triplet.of( 7,
                            "Review #${review.id} complete and contains unread messages",
                            "Review #${review.id}: \"${review.title}\" is complete and contains unread messages." ),

                Triplet.of( 8,
                            "Conversation initiated in Review #${review.id}",
                            "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond." ),

                Triplet.of( 9,
                            "Review #${review.id} is ready for rework.",
                            "Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects." ),

                Triplet.of( 10,
                            "Review #${review.id}: \"${review.title}\" needs your attention.",
                            "Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue." ),

                Triplet.of( 11,
                            "Review #${review.id} complete and contains unread messages; Awaiting checkin.",
                            "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n${review.creator.name} needs to commit the changes to version control and take a look at the unread messages." ),

                Triplet.of( 12,
                            "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
                            "Review #${review.id} is awaiting approval from ${user.name} before it can be completed." ),

                Triplet.of( 13,
                            "Review #${review.id} complete and contains unread messages",
                            "Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read." ),

                Triplet.of( 14,
                            "Start inspection on new Review #${review.id}",
                            "You are a ${role.title} for new Review #${review.id}: \"${review.title}\"." ),

                Triplet.of( 15,
                            "Review #${review.id} complete; Awaiting checkin.",
                            "Review #${review.id}: \"${review.title}\" is complete.\n${review.creator.name} needs to commit the changes to version control." ),

                Triplet.of( 16,
                            "Start inspection on Review #${review.id}",
                            "${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\"." ),

                Triplet.of( 17,
                            "Respond to new chat in Review #${review.id}",
                            "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate." ),

                Triplet.of( 18,
                            "Review #${review.id} is in rework.",
                            "The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework." ),

                Triplet.of( 19,
                            "Review #${review.id} complete",
                            "Review #${review.id}: \"${review.title}\" is complete.\nThank you for participating." ),

                Triplet.of( 20,
                            "Resume inspection on Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author''s proposed fixes." ),

                Triplet.of( 21,
                            "New Review #${review.id} inspection underway",
                            "Review #${review.id}: \"${review.title}\" is beginning the inspection phase." ),

                Triplet.of( 22,
                            "No longer a participant in Review #${review.id}",
                            "${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n\nYou are no longer part of this review." ),

                Triplet.of( 23,
                            "Review #${review.id} moved to ${review.phase}",
                            "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n${review.creator.name} will need to finish planning the review so the inspection can continue." ),

                Triplet.of( 24,
                            "Respond to comments on Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),

                Triplet.of( 25,
                            "Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nYou can now commit these changes to version control.\nYou need to take a look at the unread messages before committing." ),

                Triplet.of( 26,
                            "Review Complete; Submit changes from Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" is complete.\nYou can now commit these changes to version control." ),

                Triplet.of( 27,
                            "Review #${review.id} complete",
                            "Review #${review.id}: \"${review.title}\" is complete." ),

                Triplet.of( 28,
                            "All reviewers finished with Review #${review.id}: \"${review.title}\"",
                            "All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete." ),

                Triplet.of( 29,
                            "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
                            "Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete." ),

                Triplet.of( 30,
                            "Review #${review.id}: \"${review.title}\" needs your attention.",
                            "Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete." ),

                Triplet.of( 31,
                            "Review #${review.id}: \"${review.title}\" needs your attention",
                            "Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n\nPlease visit Review #${review.id} as soon as you can." ),

                Triplet.of( 32,
                            "Review #${review.id} cancelled ",
                            "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),

                Triplet.of( 33,
                            "Role in Review #${review.id} has changed to ${role.title}",
                            "${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\"." ),

                Triplet.of( 34,
                            "All reviewers finished with Review #${review.id}: \"${review.title}\"",
                            "All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished." ),

                Triplet.of( 35,
                            "Continue Planning Review #${review.id}",
                            "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\nYou need to finish planning the review so the inspection can continue." ),

                Triplet.of( 36,
                            "Rework defects in Review #${review.id}",
                            "You need to rework defects found in Review #${review.id}: \"${review.title}\"." )
                                                                               );

        // Table and column names are looked up once here, outside the loop, because they are the
        // same for every template.
        IDatabaseDialect dialect = connection.getDialect();

        final String notifTemplateTableName = dialect.getNormalizedTableName( "NotificationTemplate" );
        String tableForFields = dialect.getNormalizedTableNameForFields( "NotificationTemplate" );
        final String templateIdColName = dialect.getNormalizedFieldName( tableForFields, "id" );
        final String templateCodeColName = dialect.getNormalizedFieldName( tableForFields, "templateCode" );
        final String titleTemplateColName = dialect.getNormalizedFieldName( tableForFields, "titleTemplate" );
        final String messageTemplateColName = dialect.getNormalizedFieldName( tableForFields, "messageTemplate" );

        // Inserts run one at a time in list order. The first SQLException stops the loop, and
        // templates already inserted stay in the table.
        for (Triplet<Integer, String, String> item : templateData)
        {
            try
            {
                // getA, getB and getC become dialect literals, so the quotes and newlines inside
                // the message text reach the SQL as quoted string constants. For the first entry
                // this gives code 1 and the title "Review #${review.id} complete".
                final String sqlTemplateCode = dialect.getIntegerConstant(item.getA());
                final String sqlTitleTemplate = dialect.getStringConstant(item.getB());
                final String sqlMessageTemplate = dialect.getStringConstant(item.getC());
                // {0} to {3} are the table and column names and {4} to {6} are the literal values,
                // so the column order and the value order must stay matched.
                final String statement = Strings.substitute(
                        "INSERT INTO {0} ({1}, {2}, {3})\nVALUES ({4}, {5}, {6})",
                        notifTemplateTableName,
                        templateCodeColName,
                        titleTemplateColName,
                        messageTemplateColName,
                        sqlTemplateCode,
                        sqlTitleTemplate,
                        sqlMessageTemplate );
                // The id column is passed so the generated key can be read back; its return value
                // is ignored here.
                connection.executeInsertStatement(
                        notifTemplateTableName,
                        templateIdColName,
                        statement,
                        false );
            }
            catch ( SQLException e )
            {
                log.fatal( "Failure upgrading from database version 522 to 523", e );
                throw new CollaboratorDatabaseException( e );
            }
        }
    }

    /**
     * Replaces the role column invitedBackOnComment with forcedToReadComments, moving the data
     * across before the old column is dropped.
     */
    @Override
    public void upgradeDatabaseVersion523ToVersion524()
    {
        final String TABLE = "role";
        final String OLDCOL = "invitedBackOnComment";
        final String NEWCOL = "forcedToReadComments";

        IDatabaseDialect dialect = connection.getDialect();
        final String roleTableName = dialect.getNormalizedTableName(TABLE);
        final String tableForFields = dialect.getNormalizedTableNameForFields( TABLE );
        final String invitedBackColName = dialect.getNormalizedFieldName(tableForFields, OLDCOL);
        final String forcedToReadCommentsColName = dialect.getNormalizedFieldName(tableForFields, NEWCOL);
        // Used both as the value to compare with in the count query and as the value written to
        // every row when that count is zero.
        final String constantN = dialect.getStringConstant('N');

        // If no role has 'N' in the old column, every role gets 'N' in the new column;
        // otherwise the new column takes the values of the old column.

        // First add new column.
        String[] sqlAddCol = dialect.getSqlAddColumn(roleTableName, NEWCOL, Character.class, null, "N");
        // getSqlAddColumn returns an array of statements, and all of them are run before the count
        // and the update.
        executeQueryIgnoreResult( connection.getConnection(), sqlAddCol );

        // Then count the roles with 'N' in the old column.
        final String sqlNumberOfWorkIndependentlyRoles = Strings.substitute(
                "SELECT {0} FROM {1} WHERE {2}",
                dialect.getSqlCountFunction(invitedBackColName),
                roleTableName,
                dialect.getStringComparisonExpression(invitedBackColName, "=", constantN) );

        // The scalar is read as a Number and narrowed to an int; 0 is passed as the third argument
        // of executeQueryScalar.
        Integer result = ((Number) executeQueryScalar( connection.getConnection(), sqlNumberOfWorkIndependentlyRoles, 0 )).intValue();

        // newValue holds either a column name or a literal. As a column name, the UPDATE copies
        // each row's own old value; for old values Y, N, Y the count is 1, so the new column
        // becomes Y, N, Y. If every old value is Y, the count is 0 and every row gets N.
        String newValue = invitedBackColName; // by default copy the old column's values
        if (result.equals( 0 ))
        {
            // No role has 'N' in the old column, so every role gets 'N'.
            newValue = constantN;
        }

        // Then update new column.
        String sqlUpdate = Strings.substitute(
                "UPDATE {0} SET {1} = {2}",
                roleTableName,
                forcedToReadCommentsColName,
                newValue );
        // The UPDATE has no WHERE clause, so every role row is set.
        executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );

        // Finally, drop the invitedBackOnComment column.
        String sqlDelCol = dialect.getSqlDeleteColumn(roleTableName, OLDCOL);
        // The drop has to come after the update, because the update reads the old column.
        executeQueryIgnoreResult( connection.getConnection(), sqlDelCol );
    }

    /**
     * Sets the provider to 'none' on just the SCM row with the lowest id, and only when that row's
     * provider is blank.
     */
    @Override
    public void upgradeDatabaseVersion524ToVersion525()
    {
        IDatabaseDialect dialect = connection.getDialect();

        String tableScm = dialect.getNormalizedTableName( "scm" );
        // Column names are built by adding a suffix to the dialect's field prefix for the table.
        String fieldScmId = dialect.getNormalizedTableNameForFields("scm") + "_id";
        String fieldScmProvider = dialect.getNormalizedTableNameForFields("scm") + "_provider";
        String none = dialect.getStringConstant("none");
        String blank = dialect.getStringConstant( "" );

        // Condition for a blank provider.
        String providerIsBlank = dialect.getStringComparisonExpression( fieldScmProvider, "=", blank );

        // Set the provider of the SCM row with the lowest id to 'none' when it is blank.
        String noneScmId = dialect.getIntegerConstant(queryMinId("scm").intValue());
        // The placeholders are used out of order: {0} table, {1} provider column, {3} 'none', {4}
        // the blank check, {2} id column, {5} lowest id. This gives "UPDATE scm SET scm_provider =
        // 'none' WHERE <blank check> AND scm_id = <lowest id>", so other rows with a blank
        // provider are left unchanged.
        String sqlUpdate = Strings.substitute(
                "UPDATE {0} SET {1} = {3} WHERE {4} AND {2} = {5}",
                tableScm, fieldScmProvider, fieldScmId, none, providerIsBlank, noneScmId );

        executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );
    }

    /**
     * Adds an integer groupId column to review, with a validator for the range 0 to
     * Integer.MAX_VALUE and 0 passed as the value argument.
     */
    @Override
    public void upgradeDatabaseVersion525ToVersion526()
    {
        addColumnIfNotAlreadyExists("review", "groupId", Integer.class, new DataValidator(0, Integer.MAX_VALUE, true), 0);
    }

    /**
     * Deletes rows in metadatavalueinteger that repeat the same target id, field id and value,
     * keeping the row with the lowest id in each set.
     */
    @Override
    public void upgradeDatabaseVersion526ToVersion527()
    {
        IDatabaseDialect dialect = connection.getDialect();

        final String mdvi = dialect.getNormalizedTableName( "metadatavalueinteger" );
        final String mdviId = dialect.getNormalizedTableNameForFields( "metadatavalueinteger" ) + "_id";
        final String mdviTargetId = dialect.getNormalizedTableNameForFields( "metadatavalueinteger" ) + "_targetid";
        final String mdviFieldId = dialect.getNormalizedTableNameForFields( "metadatavalueinteger" ) + "_fieldid";
        final String mdviValue = dialect.getNormalizedTableNameForFields( "metadatavalueinteger" ) + "_value";

        // The loop ends only when the duplicate query returns no rows. Each pass removes one row
        // from each set it returns, so every set shrinks until one row is left.
        for( ; ; )
        {
            // Each pass deletes one row of each duplicate set; repeat the query until no more duplicates are returned.
            final int MAX_ROWS_PER_ITERATION = 100;
            //noinspection SqlDialectInspection,SqlNoDataSourceInspection
            final String sqlFindDuplicates = Strings.substitute( " SELECT MAX({1}), COUNT(*), {2}, {3}, {4}  FROM {0}" +
                    "  GROUP BY {2}, {3}, {4}" +
                    "  HAVING COUNT(*)>1 ", mdvi, mdviId, mdviTargetId, mdviFieldId, mdviValue );

            ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), MAX_ROWS_PER_ITERATION, sqlFindDuplicates );
            // The first column selected is MAX(id), which is the row id to delete from each
            // duplicate set.
            List<Integer> idsToDelete = QueryResultStreamUtils.queryToIdList( iter );
            // This check also keeps the IN list below from being empty, which would be invalid
            // SQL.
            if( idsToDelete.size() == 0 )
            {
                break;
            }

            // The ids are joined with commas into the IN list, for example "DELETE FROM
            // metadatavalueinteger WHERE metadatavalueinteger_id IN (12,15)" with the dialect's
            // names.
            final String sqlDeleteDuplicates = Strings.substitute( "DELETE FROM {0} WHERE {1} IN ({2})", mdvi, mdviId, StringUtils.join( idsToDelete, ',' ) );
            // Logs each pass's count and the full DELETE statement, so the ids removed can be
            // traced afterwards.
            log.info( "Removing " + idsToDelete.size() + " duplicate meta-data integer IDs: " + sqlDeleteDuplicates );
            executeQueryIgnoreResult(connection.getConnection(), sqlDeleteDuplicates );
        }
    }
}
