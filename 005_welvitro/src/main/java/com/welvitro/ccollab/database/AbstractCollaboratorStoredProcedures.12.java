package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Triplet;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each upgradeDatabaseVersionNToVersionM method moves the schema or its contents forward by
 * exactly one version. The steps build on each other, so they must be applied in version order.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	/**
	 * Every upgrade step reads its dialect and JDBC connection from this field, so it must be set
	 * before any step runs.
	 */
	protected DatabaseConnection connection;

    /**
     * The upgrade steps log their progress and failures here.
     */
    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	// Database version 528 to 529 changes
	/**
	 * Remove *.pdf pattern from system-wide binary file patterns
	 */
	public void upgradeDatabaseVersion528ToVersion529() {
        // The value is read from the "big" string column of the System metadata entry, and the
        // update below writes back to that same column.
        String binaryFilePatterns = (String)executeMetaDataQueryScalar(connection.getConnection(),
                "System", "binary-file-patterns-big",
                "metadatavaluestringbig", null);
        // A missing, empty or blank pattern list leaves nothing to remove, so the update is
        // skipped.
        if (StringUtils.isNotBlank(binaryFilePatterns)) {
            String newBinaryFilePatterns = SmartBearUtils.removePattern(binaryFilePatterns, ',', "*.pdf");
            // The metadata is written only when a "*.pdf" entry was actually removed, so a rerun
            // or a list without "*.pdf" causes no update.
            if (!binaryFilePatterns.equals(newBinaryFilePatterns)) {
                updateMetaDataValueString(connection.getConnection(),
                    "System", "binary-file-patterns-big",
                    "metadatavaluestringbig", newBinaryFilePatterns);
            }
        }
	}

	// Database version 529 to 530 changes
	public void upgradeDatabaseVersion529ToVersion530() {
		// The column is added only when it is missing, so rerunning this step does not fail. 'Y'
		// is the value supplied for the new column.
		addColumnIfNotAlreadyExists("GroupDescription", "active", Character.class, new DataValidator(1, 1), 'Y');
	}

	// Database version 530 to 531 changes
	public void upgradeDatabaseVersion530ToVersion531() {
		// create NotificationTemplate table
		createNewTable(NotificationTemplate.class, true, 531);

		// Each entry is (templateCode, titleTemplate, messageTemplate), with codes 1 to 37. Rows
		// are told apart by code, not by text, so entries with identical text (codes 5 and 6)
		// still become separate rows.
		List<Triplet<Integer, String, String>> templateData = Arrays.asList(
				Triplet.of(1, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(2, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nThank you for participating.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(3, "Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase."+
						"\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(4, "Review #${review.id} cancelled",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(5, "New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(6, "New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(7, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(8, "Conversation initiated in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(9, "Review #${review.id} is ready for rework.",
						"Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(10, "Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(11, "Review #${review.id} complete and contains unread messages; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n${review.creator.name} needs to commit the changes to version control and take a look at the unread messages."),
				Triplet.of(12, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} is awaiting approval from ${user.name} before it can be completed.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(13, "Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(14, "Start inspection on new Review #${review.id}",
						"You are a ${role.title} for new Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(15, "Review #${review.id} complete; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete.\n${review.creator.name} needs to commit the changes to version control.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(16, "Start inspection on Review #${review.id}",
						"${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(17, "Respond to new chat in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(18, "Review #${review.id} is in rework.",
						"The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(19, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nThank you for participating.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(20, "Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author''s proposed fixes.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(21, "New Review #${review.id} inspection underway",
						"Review #${review.id}: \"${review.title}\" is beginning the inspection phase.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),	
				Triplet.of(22, "No longer a participant in Review #${review.id}",
						"${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n\nYou are no longer part of this review.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(23, "Review #${review.id} moved to ${review.phase}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n"+
						"${review.creator.name} will need to finish planning the review so the inspection can continue.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(24, "Respond to comments on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(25, "Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n"+
						"You can now commit these changes to version control.\n"+
						"You need to take a look at the unread messages before committing.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(26, "Review Complete; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete.\n"+
						"You can now commit these changes to version control.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(27, "Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(28, "All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete.\n" + 
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(29, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}"+
						"\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(30, "Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(31, "Review #${review.id}: \"${review.title}\" needs your attention",
						"Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n\n"+
						"Please visit Review #${review.id} as soon as you can.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(32, "Review #${review.id} cancelled ",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(33, "Role in Review #${review.id} has changed to ${role.title}",
						"${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(34, "All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished.\n" +
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),
				Triplet.of(35, "Continue Planning Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n"+	
						"You need to finish planning the review so the inspection can continue.\n"+
						"Created: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),	
				Triplet.of(36, "Rework defects in Review #${review.id}",
						"You need to rework defects found in Review #${review.id}: \"${review.title}\".\nCreated: ${review.datecreated} by ${review.creator.name}\nDeadline: ${review.deadline}\nWorkflow: ${review.workflow}\nDefect Log: ${review.defectlog}\n"),				
				Triplet.of(37, "Poke sent by ${actor.name} about Review #${review.id}: \"${review.title}\"",
						"Review #${review.id}: \"${review.title}\" requires your attention - ${actor.name} sent you a poke."));
		
		// One dialect instance supplies all identifier names and literal formats for the inserts
		// below.
		IDatabaseDialect dialect = connection.getDialect();
		// Names are normalized through the dialect so the statements match how each database
		// stores identifiers. The field-level table name differs from the table name and is used
		// only to derive column names.
		String notifTemplateTableName = dialect.getNormalizedTableName("NotificationTemplate");
		String tableForFields = dialect.getNormalizedTableNameForFields("NotificationTemplate");
		String templateIdColName = dialect.getNormalizedFieldName(tableForFields, "id");
		String templateCodeColName = dialect.getNormalizedFieldName(tableForFields, "templateCode");
		String titleTemplateColName = dialect.getNormalizedFieldName(tableForFields, "titleTemplate");
		String messageTemplateColName = dialect.getNormalizedFieldName(tableForFields, "messageTemplate");
		
		// populate NotificationTemplate table
		for (Triplet<Integer, String, String> item : templateData) {
			// The first SQLException stops the loop and aborts the upgrade. Rows inserted for
			// earlier codes are not removed here, so a failed run can leave the table partly
			// filled.
			try {
				// The template code becomes an integer literal, and title and message become
				// string literals, all in the dialect's syntax.
				String sqlTemplateCode = dialect.getIntegerConstant(item.getA());
				String sqlTitleTemplate = dialect.getStringConstant(item.getB());
				String sqlMessageTemplate = dialect.getStringConstant(item.getC());

				// Values go into the SQL as literals built by the dialect, so quoting of the
				// "${...}" placeholders, embedded double quotes and newlines in the templates is
				// left to getStringConstant.
				String statement = Strings.substitute("INSERT INTO {0} ({1}, {2}, {3})\n" + "VALUES ({4}, {5}, {6})", new String[] { notifTemplateTableName, templateCodeColName, titleTemplateColName, messageTemplateColName, sqlTemplateCode, sqlTitleTemplate, sqlMessageTemplate });

				// Only the code, title and message columns are listed, so the id is left for the
				// database to generate; the table and id column names are passed alongside the
				// statement for that insert.
				connection.executeInsertStatement(notifTemplateTableName, templateIdColName, statement, false);
			} catch (SQLException e) {
				// This is logged as fatal because the version 531 contents cannot be completed
				// without these rows.
				log.fatal("Failure upgrading from database version 530 to 531", e);
				throw new CollaboratorDatabaseException(e);
			}
		}
	}
	
	// Database version 531 to 532 changes
	public void upgradeDatabaseVersion531ToVersion532() {
		// Values are bounded to 0..Integer.MAX_VALUE, and the column is tagged as introduced in
		// version 532, the version this step produces. The 0 passed below lies within these
		// bounds.
		DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
		addColumnIfNotAlreadyExists("filemetrics", "pages", Integer.class, validator, 0);
	}

	// Database version 532 to 533 changes
	/**
	 * Upgrade from database version 532 to version 533.  In this upgrade, we remove several
	 * Jasper reports that are no longer needed.
	 */
	public void upgradeDatabaseVersion532ToVersion533() {
		// The dialect supplies normalized names and the quoted filename literal for each DELETE.
		IDatabaseDialect dialect = connection.getDialect();
		// Rows are matched on the exact filename. A name with no row deletes nothing, so this step
		// is safe to repeat.
		final String[] OBSOLETE_JASPER_REPORT_FILENAMES = {
			"reviewlist.jasper",
			"defectlist.jasper",
			"review_detail.jasper",
			"defectsbyuser.jasper",
			"metricsbyreview.jasper",
			"metricsbydefectseverity.jasper",
			"metricsbydefecttype.jasper"
		};
		for (String jasperReport: OBSOLETE_JASPER_REPORT_FILENAMES) {
			// The table name fills {0} twice, once as the target and once to qualify the filename
			// column.
			String sql = Strings.substitute(
				"DELETE FROM {0} WHERE {0}.{1}={2}",
				new String[] { dialect.getNormalizedTableName("reporttemplate"),
							dialect.getNormalizedFieldName("reporttemplate", "filename"),
							dialect.getStringConstant(jasperReport) } );
			// A count of 0 is expected on a database that never held that report.
			int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);
			log.info("Deleting obsolete Jasper report: " + jasperReport + ": rows=" + rowsAffected);
		}
	}

	// Database version changes 533 to 534
	/**
	 * Upgrade from database version 533 to version 534.  In this upgrade, we remove ReportFilter rows
	 * that have a nonexistent ReportTemplate associated.
	 */
	public void upgradeDatabaseVersion533ToVersion534() {
		// The dialect supplies normalized table and column names for both sides of the subquery.
		IDatabaseDialect dialect = connection.getDialect();

		// Orphaned filters are removed with a subquery on the report template ids
		String sql = Strings.substitute(
			"DELETE FROM {0} WHERE {1} NOT IN ( SELECT {2} FROM {3} )",
				new String[] { dialect.getNormalizedTableName("reportfilter"),
							dialect.getNormalizedFieldName("reportfilter", "reporttemplateid"),
							dialect.getNormalizedFieldName("reporttemplate", "id"),
							dialect.getNormalizedTableName("reporttemplate") } );
		// This runs after the 532 to 533 step, so filters that belonged to the Jasper reports
		// deleted there are among the orphans removed here. Filters whose template still exists
		// are kept.
		int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);
		log.info("Cleaning up obsolete report filters: rows=" + rowsAffected);
	}

	// Database version changes 534 to 535
	
	/**
	 * Recomputes the start date of activity rows from their start seconds where the stored
	 * start date lies before the year 2000.
	 */
	public void upgradeDatabaseVersion534ToVersion535() {
		// The dialect supplies the table name, the seconds-to-date conversion and the date literal
		// used as the cutoff.
		IDatabaseDialect dialect = connection.getDialect();
		
		// Build the startDate and startSecs column names by hand.
		String sqlStartDate = dialect.getNormalizedTableNameForFields("activity") + "_startDate";
		// The names follow the pattern <normalized table>_<field>, so they only line up with the
		// real columns while the dialect names activity columns that way.
		String sqlStartSecs = dialect.getNormalizedTableNameForFields("activity") + "_startSecs";
		// This yields a dialect-specific SQL expression that turns the Unix seconds column into a
		// date-time. For example, 946684800 seconds gives 2000-01-01 00:00:00 UTC.
		String sqlSecsToDate = dialect.getSqlConvertUnixSecondsToDateTime(sqlStartSecs);
		
		// Only rows whose stored start date lies before 2000-01-01 UTC are rewritten; later dates
		// are left untouched. Running this again recomputes the same value from startSecs, so it
		// is repeatable.
		String sqlUpdateColumn = Strings.substitute(
			"UPDATE {0} SET {1} = {2} WHERE {1} < {3}",
				new String[] { dialect.getNormalizedTableName("activity"),
								sqlStartDate,
								sqlSecsToDate,
								dialect.getDateConstant(UtcDateUtils.UTC(new UtcDateUtils.Year(2000), 1, 1)) });
		// The affected row count is not used; no rows matching is a normal outcome.
		executeQueryIgnoreResult(connection.getConnection(), sqlUpdateColumn);
	}

}
