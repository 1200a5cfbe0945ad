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

/**
 * Upgrade steps shared across databases. Each upgradeDatabaseVersionXToVersionY takes the schema
 * from version X to Y. Table and field names are resolved through the IDatabaseDialect of
 * connection so they match the target database's naming.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	protected DatabaseConnection connection;
	private final static Log log = LogFactory.getLog( AbstractCollaboratorStoredProcedures.class );

	/**
	 * Drops restrictExe and adds enforceAccessPerm with default "N". Both calls are the
	 * conditional variants, so an existing new column or an absent old one does not stop the step.
	 */
	public void upgradeDatabaseVersion516ToVersion517() {
		deleteColumnIfExists("scmconfig", "restrictExe");
		DataValidator dvInValid = new DataValidator(1, 1).setSince(516);
		addColumnIfNotAlreadyExists("scmconfig", "enforceAccessPerm", String.class, dvInValid, "N");
	}

	/**
	 * The 519-to-520 step inserts into these tables, so they must exist before it runs.
	 */
	public void upgradeDatabaseVersion517ToVersion518() {
		createNewTable(GroupDescription.class, true, 518);
		createNewTable(GroupGroups.class, true, 518);
		createNewTable(GroupUsers.class, true, 518);
		createNewTable(GroupAncestry.class, true, 518);
	}

	public void upgradeDatabaseVersion518ToVersion519() {
		IDatabaseDialect databaseDialect = connection.getDialect();

		// Field names are built as the normalized table prefix, an underscore, and the field. A
		// prefix P gives "P_startDate" and "P_startSecs".
		String qualifiedStartDate = databaseDialect.getNormalizedTableNameForFields("activity") + "_" + "startDate";
		String qualifiedStartSecs = databaseDialect.getNormalizedTableNameForFields("activity") + "_" + "startSecs";
		// A dialect-specific SQL expression over startSecs, evaluated per row by the UPDATE below.
		String sqlSecondsToDate = databaseDialect.getSqlConvertUnixSecondsToDateTime(qualifiedStartSecs);

		DataValidator dvInValid = new DataValidator(0, Integer.MAX_VALUE).setSince(519);
		// Add new column and update values based on existing "startSecs" column
		addColumnIfNotAlreadyExists("activity", "startDate", Date.class, dvInValid, Engine.MIN_DATABASE_DATE);

		// There is no WHERE clause, so every activity row gets startDate recomputed from its own
		// startSecs. This replaces the MIN_DATABASE_DATE default the column was added with, and
		// relies on that column existing first.
		String sqlUpdateSecondsToDatetime =
				Strings.substitute( "UPDATE {0} SET {1} = {2}", new String[] {
						databaseDialect.getNormalizedTableName("activity"),
						qualifiedStartDate,
						sqlSecondsToDate} );

		executeQueryIgnoreResult(connection.getConnection(), sqlUpdateSecondsToDatetime);
	}

	public void upgradeDatabaseVersion519ToVersion520() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		final String groupTableName = databaseDialect.getNormalizedTableName( "GroupDescription" );
		final String groupTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupDescription" );
		final String groupIdName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "id" );
		final String groupGuidName = databaseDialect.getNormalizedFieldName(groupTableNameFields, "guid" );
		final String groupTypeName = databaseDialect.getNormalizedFieldName(groupTableNameFields, "type");
		final String groupTitleName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "title" );
		final String groupDescriptionName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "description" );
		final String groupReportingOnlyName = databaseDialect.getNormalizedFieldName( groupTableNameFields, "reportingOnly" );

		final String groupUsersTableName = databaseDialect.getNormalizedTableName( "GroupUsers" );
		final String groupUsersTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupUsers" );
		final String groupUsersGroupIdName = databaseDialect.getNormalizedFieldName( groupUsersTableNameFields, "groupId" );
		final String groupUsersUserIdName = databaseDialect.getNormalizedFieldName( groupUsersTableNameFields, "userId" );

		final String groupAncestryTableName = databaseDialect.getNormalizedTableName( "GroupAncestry" );
		final String groupAncestryTableNameFields = databaseDialect.getNormalizedTableNameForFields( "GroupAncestry" );
		final String groupAncestryIdFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "id" );
		final String groupAncestryAncestorFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "ancestorId" );
		final String groupAncestryDescendantFieldName = databaseDialect.getNormalizedFieldName( groupAncestryTableNameFields, "descendantId" );

		final String usersTableName = databaseDialect.getNormalizedTableName( "User" );
		final String usersTableNameFields = databaseDialect.getNormalizedTableNameForFields( "User" );
		final String userIdName = databaseDialect.getNormalizedFieldName( usersTableNameFields, "id" );

		// The values stay as {0}..{4} placeholders and are filled with dialect constants, so the
		// dialect does the quoting of the literals.
		final String insertGroupStatement =
				new StringBuilder( "INSERT INTO " )
						.append( groupTableName )
						.append( '(' ).append( groupGuidName ).append( ',' ).append( groupTypeName ).append( ',' ).append( groupTitleName ).append( ',' ).append( groupDescriptionName ).append( ',' ).append( groupReportingOnlyName ).append( ')' )
						.append( " VALUES (" )
						.append( "{0}," )
						.append( "{1}," )
						.append( "{2}," )
						.append( "{3}," )
						.append( "{4}" )
						.append( ')' )
						.toString();

		final String insertGroupAncestryStatement =
				new StringBuilder( "INSERT INTO " )
						.append( groupAncestryTableName )
						.append( '(' ).append( groupAncestryAncestorFieldName ).append( ',' ).append( groupAncestryDescendantFieldName ).append( ')' )
						.append( " VALUES (" )
						.append( "{0}," )
						.append( "{1}" )
						.append( ')' )
						.toString();

		try {
			String statement = Strings
					.substitute( insertGroupStatement, new String[] { databaseDialect.getStringConstant( Hashing.getGuid() ),
					                                                  databaseDialect.getStringConstant( 'E' ), databaseDialect.getStringConstant( "All Users" ),
					                                                  databaseDialect.getStringConstant( "Built-in Group containing all Users" ),
					                                                  databaseDialect.getStringConstant( 'Y' ) } );

			// The new group's generated id is needed by both statements below, so the group must
			// be inserted first.
			final Integer allUsersId = connection.executeInsertStatement( groupTableName, groupIdName, statement, false );

			// INSERT ... SELECT adds one membership row per row of the User table as it stands
			// now. With no users it inserts nothing, and users added later are not covered by this
			// statement.
			statement = new StringBuilder( "INSERT INTO " )
					.append( groupUsersTableName )
					.append( '(' ).append( groupUsersGroupIdName ).append( ',' ).append( groupUsersUserIdName ).append( ')' )
					.append( " SELECT " ).append( databaseDialect.getIntegerConstant( allUsersId.intValue() ) )
					.append( ',' )
					.append( userIdName )
					.append( " FROM " ).append( usersTableName )
					.toString();
			executeQueryIgnoreResult( connection.getConnection(), statement );

			// The group is recorded as its own ancestor: one row with both ancestor and descendant
			// equal to allUsersId.
			statement = Strings
					.substitute( insertGroupAncestryStatement, new String[] { databaseDialect.getIntegerConstant( allUsersId ),
					                                                          databaseDialect.getIntegerConstant( allUsersId ), } );

			connection.executeInsertStatement( groupAncestryTableName, groupAncestryIdFieldName, statement, false );
		}
		catch ( SQLException e ) {
			log.fatal( "Could upgrade from database version 519 to 520", e );
			// The exception halts the upgrade at this step. Statements already run before the
			// failure are not undone by this code.
			throw new CollaboratorDatabaseException( e );
		}
	}

	/**
	 * Kept so that every version number has a step, even when there is nothing to change.
	 */
	public void upgradeDatabaseVersion520ToVersion521() {
		// Nothing to upgrade in this step
	}

	public void upgradeDatabaseVersion521ToVersion522() {
		upgradeDatabaseVersion41ToVersion42();
	}

	public void upgradeDatabaseVersion522ToVersion523() {
		// The table must exist before the inserts below. Template codes 1 to 36 get one row each,
		// and the ${...} markers are stored as literal text.
		createNewTable( NotificationTemplate.class, true, 523 );

		// default English title and message texts for each template code

		final List<Triplet<Integer, String, String>> templateData = Arrays.asList(
			Triplet.of( 1, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete." ),
			Triplet.of( 2, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nThank you for participating." ),
			Triplet.of( 3, "Resume inspection on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),
			Triplet.of( 4, "Review #${review.id} cancelled", "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),
			Triplet.of( 5, "New files in Review #${review.id}", "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 6, "New files in Review #${review.id}", "New files have been uploaded to Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 7, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages." ),
			Triplet.of( 8, "Conversation initiated in Review #${review.id}", "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond." ),
			Triplet.of( 9, "Review #${review.id} is ready for rework.", "Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects." ),
			Triplet.of( 10, "Review #${review.id}: \"${review.title}\" needs your attention.", "Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue." ),
			Triplet.of( 11, "Review #${review.id} complete and contains unread messages; Awaiting checkin.", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n${review.creator.name} needs to commit the changes to version control and take a look at the unread messages." ),
			Triplet.of( 12, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}", "Review #${review.id} is awaiting approval from ${user.name} before it can be completed." ),
			Triplet.of( 13, "Review #${review.id} complete and contains unread messages", "Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read." ),
			Triplet.of( 14, "Start inspection on new Review #${review.id}", "You are a ${role.title} for new Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 15, "Review #${review.id} complete; Awaiting checkin.", "Review #${review.id}: \"${review.title}\" is complete.\n${review.creator.name} needs to commit the changes to version control." ),
			Triplet.of( 16, "Start inspection on Review #${review.id}", "${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 17, "Respond to new chat in Review #${review.id}", "${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate." ),
			Triplet.of( 18, "Review #${review.id} is in rework.", "The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework." ),
			Triplet.of( 19, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete.\nThank you for participating." ),
			Triplet.of( 20, "Resume inspection on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author\'\'s proposed fixes." ),
			Triplet.of( 21, "New Review #${review.id} inspection underway", "Review #${review.id}: \"${review.title}\" is beginning the inspection phase." ),
			Triplet.of( 22, "No longer a participant in Review #${review.id}", "${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n\nYou are no longer part of this review." ),
			Triplet.of( 23, "Review #${review.id} moved to ${review.phase}", "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n${review.creator.name} will need to finish planning the review so the inspection can continue." ),
			Triplet.of( 24, "Respond to comments on Review #${review.id}", "Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase." ),
			Triplet.of( 25, "Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}", "Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nYou can now commit these changes to version control.\nYou need to take a look at the unread messages before committing." ),
			Triplet.of( 26, "Review Complete; Submit changes from Review #${review.id}", "Review #${review.id}: \"${review.title}\" is complete.\nYou can now commit these changes to version control." ),
			Triplet.of( 27, "Review #${review.id} complete", "Review #${review.id}: \"${review.title}\" is complete." ),
			Triplet.of( 28, "All reviewers finished with Review #${review.id}: \"${review.title}\"", "All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete." ),
			Triplet.of( 29, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}", "Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete." ),
			Triplet.of( 30, "Review #${review.id}: \"${review.title}\" needs your attention.", "Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete." ),
			Triplet.of( 31, "Review #${review.id}: \"${review.title}\" needs your attention", "Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n\nPlease visit Review #${review.id} as soon as you can." ),
			Triplet.of( 32, "Review #${review.id} cancelled ", "Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place." ),
			Triplet.of( 33, "Role in Review #${review.id} has changed to ${role.title}", "${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\"." ),
			Triplet.of( 34, "All reviewers finished with Review #${review.id}: \"${review.title}\"", "All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished." ),
			Triplet.of( 35, "Continue Planning Review #${review.id}", "Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\nYou need to finish planning the review so the inspection can continue." ),
			Triplet.of( 36, "Rework defects in Review #${review.id}", "You need to rework defects found in Review #${review.id}: \"${review.title}\"." )
		);

		IDatabaseDialect databaseDialect = connection.getDialect();
		String notifTemplateTableName = databaseDialect.getNormalizedTableName("NotificationTemplate");
		String notifTemplateColPrefix = databaseDialect.getNormalizedTableNameForFields("NotificationTemplate");

		String templateIdColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "id" );
		String templateCodeColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "templateCode" );
		String titleTemplateColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "titleTemplate" );
		String messageTemplateColName = databaseDialect.getNormalizedFieldName( notifTemplateColPrefix, "messageTemplate" );

		// Each template is inserted on its own. A failure throws and stops the loop, and rows
		// inserted before it are not removed by this code.
		for ( Triplet<Integer, String, String> templateDataItem : templateData ) {
			try {
				// The code goes through getIntegerConstant and the texts through
				// getStringConstant, so the dialect renders the SQL literals.
				String sqlTemplateCode = databaseDialect.getIntegerConstant( templateDataItem.getA() );
				String sqlTitleTemplate = databaseDialect.getStringConstant( templateDataItem.getB() );
				String sqlMessageTemplate = databaseDialect.getStringConstant( templateDataItem.getC() );

				String statement = Strings.substitute( "INSERT INTO {0} ({1}, {2}, {3})\nVALUES ({4}, {5}, {6})", new String[] {
						notifTemplateTableName,
						templateCodeColName, titleTemplateColName, messageTemplateColName,
						sqlTemplateCode, sqlTitleTemplate, sqlMessageTemplate
				} );
				connection.executeInsertStatement( notifTemplateTableName, templateIdColName, statement, false );
			} catch ( SQLException e ) {
				log.fatal( "Failure upgrading from database version 522 to 523", e );
				throw new CollaboratorDatabaseException( e );
			}
		}
	}

	public void upgradeDatabaseVersion523ToVersion524() {
		//
		// replace 'invitedBackOnComment' in Role with 'forcedToReadComments':
		//    if no role has invitedBackOnComment='N', set forcedToReadComments='N' for all roles
		//    else copy the old invitedBackOnComment value
		//

		final String TABLE = "role";
		final String OLDCOL = "invitedBackOnComment";
		final String NEWCOL = "forcedToReadComments";

		IDatabaseDialect databaseDialect = connection.getDialect();
		String roleTableName = databaseDialect.getNormalizedTableName( TABLE );
		String roleTableNameFields = databaseDialect.getNormalizedTableNameForFields( TABLE );
		String invitedBackColName = databaseDialect.getNormalizedFieldName( roleTableNameFields, OLDCOL );
		String forcedToReadCommentsColName = databaseDialect.getNormalizedFieldName( roleTableNameFields, NEWCOL );


		String constantN = databaseDialect.getStringConstant( 'N' );
		// The column is added with default 'N', so every existing row holds 'N' until the UPDATE
		// below rewrites it.
		String[] sqlAddCol = databaseDialect.getSqlAddColumn( roleTableName, NEWCOL, Character.class, null, "N" );
		executeQueryIgnoreResult( connection.getConnection(), sqlAddCol );


		String sqlNumberOfWorkIndependentlyRoles = Strings.substitute( "SELECT {0} FROM {1} WHERE {2}", new String[] {
				databaseDialect.getSqlCountFunction( invitedBackColName ),
				roleTableName,
				databaseDialect.getStringComparisonExpression( invitedBackColName, "=", constantN )
		} );

		// COUNT can come back as any Number subtype, so it is read through Number.intValue().
		Integer result = ( (Number)executeQueryScalar( connection.getConnection(), sqlNumberOfWorkIndependentlyRoles, 0 ) ).intValue();

		// newValue holds a column name, not a literal. The UPDATE below therefore copies each
		// row's own old value into the new column. Only when no role had 'N' is the constant 'N'
		// used instead.
		String newValue = invitedBackColName;
		// Zero roles with 'N' means every role had the old flag set, and the new column is then
		// forced to 'N' for all roles.
		if ( result.equals( 0 ) ) {
			newValue = constantN;
		}

		// There is no WHERE clause, so every role row is rewritten.
		String sqlUpdate = Strings.substitute( "UPDATE {0} SET {1} = {2}", new String[] {
				roleTableName,
				forcedToReadCommentsColName,
				newValue
		} );
		executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );


		// The old column is dropped only after its values have been copied into the new one.
		// Dropping it earlier would lose them.
		String sqlDelCol = databaseDialect.getSqlDeleteColumn( roleTableName, OLDCOL );
		executeQueryIgnoreResult( connection.getConnection(), sqlDelCol );
	}

	public void upgradeDatabaseVersion524ToVersion525() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		String tableScm = databaseDialect.getNormalizedTableName( "scm" );
		String fieldScmId = databaseDialect.getNormalizedTableNameForFields( "scm" ) + "_" + "id";
		String fieldScmProvider = databaseDialect.getNormalizedTableNameForFields( "scm" ) + "_" + "provider";

		// Set the blank provider of the lowest-id SCM to "none"
		String none = databaseDialect.getStringConstant( "none" );
		String blank = databaseDialect.getStringConstant( "" );
		String providerIsBlank = databaseDialect.getStringComparisonExpression( fieldScmProvider, "=", blank );
		String noneScmId = databaseDialect.getIntegerConstant( queryMinId("scm").intValue() ); // Assume that the lowest ID value is 'none'

		// The placeholders are used out of order: {3} is the 'none' constant, {4} the
		// blank-provider test, {2} the id column and {5} the lowest id. With a lowest id of 1,
		// only the row with id 1 changes, and only if its provider is blank.
		String sqlUpdate = Strings.substitute( "UPDATE {0} SET {1} = {3} WHERE {4} AND {2} = {5}", new String[] { tableScm, fieldScmProvider, fieldScmId, none, providerIsBlank, noneScmId } );
		executeQueryIgnoreResult( connection.getConnection(), sqlUpdate );
	}

	public void upgradeDatabaseVersion525ToVersion526() {
		addColumnIfNotAlreadyExists( "review", "groupId", Integer.class, new DataValidator( 0, Integer.MAX_VALUE, true ), 0 );
	}

	public void upgradeDatabaseVersion526ToVersion527() {
		IDatabaseDialect databaseDialect = connection.getDialect();
		String mdvi = databaseDialect.getNormalizedTableName("metadatavalueinteger");
		String mdviId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "id";
		String mdviTargetId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "targetid";
		String mdviFieldId = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "fieldid";
		String mdviValue = databaseDialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_" + "value";

		// Loop and delete ID's that are duplicates
		while ( true ) {
			// This statement returns triplets in batches of MAX_ROWS_PER_ITERATION - and we need at least 2 or more rows to indicate duplication.
			// NOTE: we use MAX( id ) as one of the items because it uniquely identifies the group and makes it easy to delete all others that match
			final int MAX_ROWS_PER_ITERATION = 100;
			// Each result row stands for one group of rows sharing targetid, fieldid and value,
			// with more than one member. For example, three identical rows with ids 5, 9 and 12
			// come back as one row with COUNT(*) = 3 and MAX = 12.
			String sqlFindDuplicates = Strings.substitute(
					" SELECT MAX({1}), COUNT(*), {2}, {3}, {4} " +
							" FROM {0} " +
							" GROUP BY {2}, {3}, {4} " +
							" HAVING COUNT(*)>1 ",
					new String[]{ mdvi, mdviId, mdviTargetId, mdviFieldId, mdviValue} );

			// Iterate the result set
			ResultSetQueryResultIterator iter = executeQuery( connection.getConnection(), MAX_ROWS_PER_ITERATION, sqlFindDuplicates );
			List<Integer> idsToDelete = QueryResultStreamUtils.queryToIdList( iter );

			// An empty id list must end the loop here. It means no duplicate groups remain, and
			// joining it would give "IN ()", which is not valid SQL.
			if ( idsToDelete.size() == 0 ) break;

			// The ids are joined with commas into a literal list, so ids 17, 42 and 90 give "...
			// IN (17,42,90)".
			String sqlDeleteDuplicates = Strings.substitute( "DELETE FROM {0} WHERE {1} IN ({2})", new String[] {mdvi, mdviId, StringUtils.join(idsToDelete, ',')} );
			log.info( "Removing " + idsToDelete.size() + " duplicate meta-data integer IDs: " + sqlDeleteDuplicates );
			executeQueryIgnoreResult( connection.getConnection(), sqlDeleteDuplicates );
		}
	}

}
