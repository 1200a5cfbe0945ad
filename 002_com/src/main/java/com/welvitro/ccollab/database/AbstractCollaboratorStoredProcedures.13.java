/*
 * Upgrades the database schema and stored data one version step at a time, from 528 through 537,
 * with each overriding method doing exactly one step. Every step works through the shared
 * connection field, using it for the JDBC connection handed to the helper calls and for the SQL
 * dialect. The dialect turns logical table names, field names and constants into text for the
 * target database, and Strings.substitute fills those into numbered {n} placeholders of a SQL
 * template. Inside a step, a table or column is created before any rows are written to it. The
 * steps lean on inherited helpers such as addColumnIfNotAlreadyExists, createNewTable and
 * executeQueryIgnoreResult.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.DiffEl;
import com.welvitro.ccollab.datamodel.DiffPair;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Triplet;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for stored-procedure implementations; the connection field must be set before any upgrade
 * method runs, since each one dereferences it right away.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
	/**
	 * The connection to the SQL database.
	 */
	protected DatabaseConnection connection;

	/**
	 * One logger shared by all instances; the upgrade steps use it for row counts at info level
	 * and for the template-insert failure at fatal level.
	 */
	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	/**
	 * Edits a single system metadata value in place. If the value is missing or blank, or already
	 * lacks the pattern, the database is not written to.
	 */
	@Override
	public void upgradeDatabaseVersion528ToVersion529()
	{
		// Reads the scalar stored under owner "System" and key "binary-file-patterns-big" from the
		// metadatavaluestringbig column, then casts it to String; the null final argument is
		// passed through unchanged.
		String binaryFilePatterns = (String)executeMetaDataQueryScalar(connection.getConnection(), "System", "binary-file-patterns-big", "metadatavaluestringbig", null);
		// isNotBlank rejects null, empty and whitespace-only values, so an install that never set
		// the patterns skips the whole step.
		if (StringUtils.isNotBlank(binaryFilePatterns))
		{
			// Remove *.pdf from the binary file patterns
			String newBinaryFilePatterns = SystemGlobals.removePattern(binaryFilePatterns, ',', "*.pdf");
			// Compares the old and new text so that nothing is written when removePattern returns
			// an equal string, for example when the list never held "*.pdf".
			if (!binaryFilePatterns.equals(newBinaryFilePatterns))
			{
				// Writes back to the same owner, key and column that were read, so the value keeps
				// its place and only its content changes.
				updateMetaDataValueString(connection.getConnection(), "System", "binary-file-patterns-big", "metadatavaluestringbig", newBinaryFilePatterns);
			}
		}
	}

	/**
	 * Adds a one-character "active" column to GroupDescription.
	 */
	@Override
	public void upgradeDatabaseVersion529ToVersion530()
	{
		// The bounds pair (1, 1) and a Character type match the other single-character column
		// added in the 535-to-536 step; 'Y' is passed as the column's default argument.
		addColumnIfNotAlreadyExists("GroupDescription", "active", Character.class, new DataValidator(1, 1), 'Y');
	}

	/**
	 * Creates the NotificationTemplate table and seeds it with 37 rows, one per template code,
	 * each holding a title template and a message template with ${...} placeholders.
	 */
	@Override
	public void upgradeDatabaseVersion530ToVersion531()
	{
		// The table must exist before the insert loop below runs; 531 is the version number passed
		// along with the class, and true is the flag argument.
		createNewTable(NotificationTemplate.class, true, 531);
		// Each triplet is (template code, title template, message template). The codes run 1 to 37
		// with no gaps or repeats. Most message bodies share the same trailing Created, Deadline,
		// Workflow and Defect Log lines, so changing that footer means editing every entry that
		// carries it.
		List<Triplet<Integer, String, String>> templateData = Arrays.asList(
				Triplet.of(1,
						"Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(2,
						"Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n" +
								"Thank you for participating.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(3,
						"Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(4,
						"Review #${review.id} cancelled",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(5,
						"New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(6,
						"New files in Review #${review.id}",
						"New files have been uploaded to Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(7,
						"Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(8,
						"Conversation initiated in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  ${user.name} is invited back to review and respond.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(9,
						"Review #${review.id} is ready for rework.",
						"Review #${review.id}: \"${review.title}\", completed the inspection phase with defects.  ${review.creator.name} will need to rework the defects.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(10,
						"Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} is stalled because everyone is waiting for each other or has said they are done, so you are being reactivated to help resolve this issue.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(11,
						"Review #${review.id} complete and contains unread messages; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n" +
								"${review.creator.name} needs to commit the changes to version control and take a look at the unread messages."),
				Triplet.of(12, "Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} is awaiting approval from ${user.name} before it can be completed.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(13,
						"Review #${review.id} complete and contains unread messages",
						"Review #${review.id}: \"${review.title}\" is complete and there are messages that have not been read.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(14,
						"Start inspection on new Review #${review.id}",
						"You are a ${role.title} for new Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(15,
						"Review #${review.id} complete; Awaiting checkin.",
						"Review #${review.id}: \"${review.title}\" is complete.\n" +
								"${review.creator.name} needs to commit the changes to version control.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(16,
						"Start inspection on Review #${review.id}",
						"${actor.name} has added you as ${role.title} in Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(17,
						"Respond to new chat in Review #${review.id}",
						"${actor.name} has commented in Review #${review.id}: \"${review.title}\".  You will need to read the comments and respond if appropriate.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(18,
						"Review #${review.id} is in rework.",
						"The author is reworking defects found in Review #${review.id}: \"${review.title}\".  You will be notified when you need to review the rework.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(19,
						"Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\n" +
								"Thank you for participating.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(20,
						"Resume inspection on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.  Users should begin reviewing the author's proposed fixes.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(21,
						"New Review #${review.id} inspection underway",
						"Review #${review.id}: \"${review.title}\" is beginning the inspection phase.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(22,
						"No longer a participant in Review #${review.id}",
						"${actor.name} has removed you from Review #${review.id}: \"${review.title}\".\n" +
								"\n" +
								"You are no longer part of this review.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(23,
						"Review #${review.id} moved to ${review.phase}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n" +
								"${review.creator.name} will need to finish planning the review so the inspection can continue.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(24,
						"Respond to comments on Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is back in the ${review.phase} phase.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(25,
						"Review Complete and Contains Unread Messages; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete and contains unread messages.\n" +
								"You can now commit these changes to version control.\n" +
								"You need to take a look at the unread messages before committing.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(26,
						"Review Complete; Submit changes from Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" is complete.\n" +
								"You can now commit these changes to version control.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(27,
						"Review #${review.id} complete",
						"Review #${review.id}: \"${review.title}\" is complete.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(28,
						"All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  The review will be complete when the author(s) mark the review complete.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(29,
						"Review #${review.id}: \"${review.title}\" is currently stalled waiting for ${user.name}",
						"Review #${review.id} has defects that need to be fixed by ${user.name} and verified before the review can complete.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(30,
						"Review #${review.id}: \"${review.title}\" needs your attention.",
						"Review #${review.id} has defects that you need to fix before the review can complete.  Please fix the issues, upload the fixes back to Review #${review.id}, and move the review to verification phase so it can complete.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				// Reminder email
				Triplet.of(31,
						"Review #${review.id}: \"${review.title}\" needs your attention",
						"Review #${review.id} has not been completed and needs your attention.  Your role of ${role.title} means your approval is required before the review is complete.\n" +
								"\n" +
								"Please visit Review #${review.id} as soon as you can.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(32,
						"Review #${review.id} cancelled ",
						"Review #${review.id}: \"${review.title}\" has been cancelled by ${actor.name}.  No further activity can take place.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(33,
						"Role in Review #${review.id} has changed to ${role.title}",
						"${actor.name} has changed your role to ${role.title} in Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(34,
						"All reviewers finished with Review #${review.id}: \"${review.title}\"",
						"All reviewers have marked Review #${review.id} complete.  You must also mark the review complete for it to be finished.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(35,
						"Continue Planning Review #${review.id}",
						"Review #${review.id}: \"${review.title}\" has been moved back to the ${review.phase} phase by ${actor.name}.\n" +
								"You need to finish planning the review so the inspection can continue.\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(36,
						"Rework defects in Review #${review.id}",
						"You need to rework defects found in Review #${review.id}: \"${review.title}\".\n" +
								"Created: ${review.datecreated} by ${review.creator.name}\n" +
								"Deadline: ${review.deadline}\n" +
								"Workflow: ${review.workflow}\n" +
								"Defect Log: ${review.defectlog}\n"),
				Triplet.of(37,
						"Poke sent by ${actor.name} about Review #${review.id}: \"${review.title}\"",
						"Review #${review.id}: \"${review.title}\" requires your attention - ${actor.name} sent you a poke.")
		);

		// Every name is resolved through the dialect once, before the loop, and the same strings
		// are reused for all 37 inserts.
		IDatabaseDialect dialect = connection.getDialect();
		// Two separate lookups are made: getNormalizedTableName gives the name used after INSERT
		// INTO, and getNormalizedTableNameForFields gives the name that field-name lookups are
		// keyed by.
		String notifTemplateTableName = dialect.getNormalizedTableName("NotificationTemplate");
		String tableForFields = dialect.getNormalizedTableNameForFields("NotificationTemplate");
		// The id column is resolved but left out of the INSERT column list; it is passed on its
		// own to executeInsertStatement.
		String templateIdColName = dialect.getNormalizedFieldName(tableForFields, "id");
		String templateCodeColName = dialect.getNormalizedFieldName(tableForFields, "templateCode");
		String titleTemplateColName = dialect.getNormalizedFieldName(tableForFields, "titleTemplate");
		String messageTemplateColName = dialect.getNormalizedFieldName(tableForFields, "messageTemplate");

		// The rows are inserted in list order, so template code 1 goes in first and code 37 last.
		for (Triplet<Integer, String, String> item : templateData)
		{
			// The try sits inside the loop, so the first SQLException ends the whole step;
			// templates inserted before that point have already been sent.
			try
			{
				// Each part goes through the dialect's constant formatting rather than raw string
				// concatenation. This matters because the templates contain double quotes,
				// apostrophes such as "author's", and newlines.
				String sqlTemplateCode = dialect.getIntegerConstant(item.getA());
				String sqlTitleTemplate = dialect.getStringConstant(item.getB());
				String sqlMessageTemplate = dialect.getStringConstant(item.getC());
				// For code 1, the template becomes an INSERT into the table's templateCode,
				// titleTemplate and messageTemplate columns, with VALUES holding the integer 1 and
				// the two quoted template strings.
				String statement = Strings.substitute("INSERT INTO {0} ({1}, {2}, {3})\nVALUES ({4}, {5}, {6})", new String[]{notifTemplateTableName, templateCodeColName, titleTemplateColName, messageTemplateColName, sqlTemplateCode, sqlTitleTemplate, sqlMessageTemplate});
				// The table name and id column name go along with the statement text; false is the
				// last argument as passed.
				connection.executeInsertStatement(notifTemplateTableName, templateIdColName, statement, false);
			}
			catch (SQLException e)
			{
				// The failure is logged with its version step and then rethrown wrapped, so the
				// caller sees a CollaboratorDatabaseException rather than the checked
				// SQLException.
				log.fatal("Failure upgrading from database version 530 to 531", e);
				throw new CollaboratorDatabaseException(e);
			}
		}
	}

	/**
	 * Adds an integer "pages" column to filemetrics.
	 */
	@Override
	public void upgradeDatabaseVersion531ToVersion532()
	{
		// The allowed range is 0 to Integer.MAX_VALUE, so negative page counts fall outside it;
		// setSince(532) tags the validator with the version that introduces the column.
		DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
		addColumnIfNotAlreadyExists("filemetrics",
				"pages",
				Integer.class, validator, 0);
	}

	/**
	 * Deletes reporttemplate rows for seven fixed report file names, running one DELETE per name.
	 */
	@Override
	public void upgradeDatabaseVersion532ToVersion533()
	{
		// Remove database references to the obsolete Jasper report templates.
		IDatabaseDialect dialect = connection.getDialect();
		// A local array, rebuilt on each call. Matching is exact on the filename column, so only
		// these literal names are removed.
		String[] OBSOLETE_JASPER_REPORT_FILENAMES =
				{
						"reviewlist.jasper",
						"defectlist.jasper",
						"review_detail.jasper",
						"defectsbyuser.jasper",
						"metricsbyreview.jasper",
						"metricsbydefectseverity.jasper",
						"metricsbydefecttype.jasper"
				};

		// Each name gets its own statement and log line, so the log shows a row count per file
		// name, including 0 for names that are already gone.
		for (String jasperReport : OBSOLETE_JASPER_REPORT_FILENAMES)
		{
			// {0} appears twice, both as the DELETE target and as the column qualifier, giving the
			// form DELETE FROM t WHERE t.filename='reviewlist.jasper'.
			String sql = Strings.substitute("DELETE FROM {0} WHERE {0}.{1}={2}", new String[]{
				// {0}
				dialect.getNormalizedTableName("reporttemplate"),
				// {1}
				dialect.getNormalizedFieldName("reporttemplate", "filename"),
				// {2}
				dialect.getStringConstant(jasperReport)});

			// The int returned by executeQueryIgnoreResult is logged as the affected row count.
			int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);

			// Logged at info level even when no rows match, so reruns show rows=0 rather than
			// silence.
			log.info("Deleting obsolete Jasper report: " + jasperReport + ": rows=" + rowsAffected);
		}
	}

	/**
	 * Removes reportfilter rows whose reporttemplateid matches no id in reporttemplate. It follows
	 * the 532-to-533 step, which deletes templates and can leave such rows behind.
	 */
	@Override
	public void upgradeDatabaseVersion533ToVersion534()
	{
		// Delete report filter rows whose report template no longer exists.

		IDatabaseDialect dialect = connection.getDialect();

		// {0} reportfilter
		// {1} reporttemplateid
		// {2} id
		// {3} reporttemplate
		String sql = Strings.substitute("DELETE FROM {0} WHERE {1} NOT IN ( SELECT {2} FROM {3} )", new String[]{
			dialect.getNormalizedTableName("reportfilter"),
			dialect.getNormalizedFieldName("reportfilter", "reporttemplateid"),
			dialect.getNormalizedFieldName("reporttemplate", "id"),
			dialect.getNormalizedTableName("reporttemplate")
		});

		// Under standard SQL, a reportfilter row whose reporttemplateid is NULL makes the NOT IN
		// test unknown rather than true, so that row is kept.
		int rowsAffected = executeQueryIgnoreResult(connection.getConnection(), sql);

		log.info("Cleaning up obsolete report filters: rows=" + rowsAffected);
	}

	/**
	 * Rewrites activity start dates that fall before 2000-01-01 from the startSecs column of the
	 * same row. Rows dated on or after that day are left as they are.
	 */
	@Override
	public void upgradeDatabaseVersion534ToVersion535()
	{
		// Fix start dates on activity rows dated before the year 2000 by recomputing them
		// from the epoch seconds value of the same row.

		IDatabaseDialect dialect = connection.getDialect();
		// The column names are built by appending "_startDate" and "_startSecs" to the
		// fields-prefix name, not through getNormalizedFieldName. For a prefix P, the columns are
		// P_startDate and P_startSecs.
		String sqlStartDate = dialect.getNormalizedTableNameForFields("activity") + "_startDate";
		String sqlStartSecs = dialect.getNormalizedTableNameForFields("activity") + "_startSecs";

		// The dialect produces a SQL expression that converts the seconds column into a date-time.
		// For example, a startSecs of 1000000000 becomes 2001-09-09 01:46:40 UTC.
		String sqlSecsToDate = dialect.getSqlConvertUnixSecondsToDateTime(sqlStartSecs);

		// The comparison is strict, so a row dated exactly 2000-01-01 00:00 UTC is not rewritten.
		// The cutoff is written with the dialect's date-constant form of a UTC date.
		String sqlUpdateColumn = Strings.substitute("UPDATE {0} SET {1} = {2} WHERE {1} < {3}", new String[]{
				// {0}
				dialect.getNormalizedTableName("activity"),
				// {1}
				sqlStartDate,
				// {2}
				sqlSecsToDate,
				// {3}
				dialect.getDateConstant(UtcDateUtils.UTC(new UtcDateUtils.Year(2000), 1, 1))
		});

		// One set-based UPDATE covers all matching rows; its row count is not used.
		executeQueryIgnoreResult(connection.getConnection(), sqlUpdateColumn);
	}

	/**
	 * Adds attachFromServer to scmconfig and then sets it to 'Y' on every row.
	 */
	@Override
	public void upgradeDatabaseVersion535ToVersion536()
	{
		// A one-character column that the validator marks as introduced in 536; 'N' is passed as
		// the default argument.
		DataValidator validator = new DataValidator(1, 1).setSince(536);
		addColumnIfNotAlreadyExists(
			"scmconfig",
			"attachFromServer",
			Character.class,
			validator,
			'N'
		);

		// The dialect is fetched after the column is added, and the UPDATE below depends on that
		// column already existing.
		IDatabaseDialect dialect = connection.getDialect();
		
		String scmConfigTable = dialect.getNormalizedTableName("scmconfig");
		// The field name is looked up against the fields-prefix table name, the same pattern used
		// in the 530-to-531 step.
		String scmConfigTableForFields = dialect.getNormalizedTableNameForFields("scmconfig");
		
		String attachFromServerField = dialect.getNormalizedFieldName(scmConfigTableForFields, "attachFromServer");

		// There is no WHERE clause, so every existing scmconfig row gets 'Y', whatever value the
		// add call gave it.
		String sql = Strings.substitute("UPDATE {0} SET {1} = {2}", new String[]{
				// {0}
				scmConfigTable,
				// {1}
				attachFromServerField,
				// {2}
				dialect.getStringConstant('Y')
		});
		
		// The affected row count is dropped here, unlike in the report cleanup steps.
		executeQueryIgnoreResult(connection.getConnection(), sql);
	}

	/**
	 * Creates the DiffPair and DiffEl tables and then calls purgeDiffs with 20000.
	 */
	@Override
	public void upgradeDatabaseVersion536ToVersion537()
	{
		// Creating the diff tables
		createNewTable(DiffPair.class, false, 537);
		// Both tables are created with false as the flag and 537 as the version, unlike the true
		// passed for NotificationTemplate.
		createNewTable(DiffEl.class, false, 537);

		// Runs only after both tables have been created; 20000 is the value passed to purgeDiffs.
		purgeDiffs(20000);
	}
}
