/*
 * Exports engine data into a data package through DataPackageWriter and loads such a package back
 * into an engine. There are three export paths: every table, configuration tables only, or the
 * rows tied to a list of reviews. Each path writes system properties, the extra files and engine
 * info, then runs a TableWriterVisitor subclass whose visit methods choose, for each table class,
 * whether to write it and with which criteria or explicit rows. When the clean flag is set, a
 * DataCleaner is installed as the writer's data modifier. It rewrites personal string fields and
 * replaces each file-content line with its MD5 hash. loadEverything buffers the package's rows per
 * table and imports them in batches.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.ChangelistData;
import com.welvitro.ccollab.datamodel.CommentData;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.DefectData;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FileMetrics;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.LabeledLocation;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataValueStringBigData;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.NotificationData;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewData;
import com.welvitro.ccollab.datamodel.ScmConfigData;
import com.welvitro.ccollab.datamodel.ScmData;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserData;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Utility methods for writing and loading data packages
 */
public final class DataPackageUtils
{
	/**
	 * Progress is split into 10 units for engine info and 1000 for the table writer, plus 1000
	 * more when includeLargeObjects is set. File content is written only on the full-table path,
	 * after all table rows.
	 */
	public static void dumpEverything(OutputStream output, Engine engine,
			Iterable<? extends DataPackageWriter.IDataExporter> additionalData, boolean configurationOnly,
			boolean includeLargeObjects, boolean cleanData, IProgressMonitor progress)
			throws IOException
	{
		// For example, with includeLargeObjects true the task total is 1010 + 1000 = 2010, and the
		// SubProgressMonitor slices below use 10, 1000 and 1000 of it.
		progress.beginTask("Dumping everything", 1010 + (includeLargeObjects ? 1000 : 0));
		final DataPackageWriter dumper = new DataPackageWriter(output);
		if (cleanData)
		{
			// The modifier is installed before any section is written, so it is already in place
			// for every write call that follows.
			dumper.setDataModifier(new DataCleaner(engine));
		}
		// The sections go into the stream in this order: system properties, the caller's extra
		// files, engine info, then the table rows.
		dumper.writeSystemProperties();
		dumper.writeFiles(additionalData);
		dumper.writeEngineInfo(engine, new SubProgressMonitor(progress, 10));
		if (configurationOnly)
		{
			// The configuration writer gets the same 1000 progress units the full writer would
			// have used, so the totals line up on both branches.
			final WriteConfigurationData writer = new WriteConfigurationData(dumper, engine,
					new SubProgressMonitor(progress, 1000));
			writer.write();
		}
		else
		{
			// write() is inherited from TableWriterVisitor, and the visit overrides below decide
			// what each table contributes. writeData is a separate call for the large objects.
			final WriteAllTableData writer = new WriteAllTableData(dumper, engine, new SubProgressMonitor(progress, 1000));
			writer.write();
			if (includeLargeObjects)
			{
				writer.writeData(new SubProgressMonitor(progress, 1000));
			}
		}
		// The writer is closed only after every section, including large objects, has been
		// written.
		dumper.close();
		progress.done();
	}

	/**
	 * Each visit override here makes the same writeTable call with null criteria, and only the
	 * table class passed in changes. Large objects are handled separately by writeData.
	 */
	public static class WriteAllTableData extends DataPackageWriter.TableWriterVisitor
	{
		public WriteAllTableData(DataPackageWriter writer, Engine engine, IProgressMonitor progress)
		{
			super(writer, engine, progress);
		}

		/**
		 * The overrides below all forward the table class with null criteria. A change meant for
		 * one table has to be made in its own override.
		 */
		@Override
		public void visitActivity(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitAppState(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitAssignment(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitChangelist(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitChecklist(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitChecklistItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitComment(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitConversation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitDefect(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitDiffEl(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitDiffPair(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitExternalLink(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitFileMetrics(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitFunFact(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitHighlighting(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGitHubRelation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupGroups(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupAncestry(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupTemplates(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupUsers(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupAdmins(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitJiraAssignment(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitJoinReviewChangelist(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitLabeledLocation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitLexemePattern(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitLoginTicket(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitLicenseCountReached(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataSelectItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueCharacter(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueDate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueInteger(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueString(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueStringBig(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitNotification(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitNotificationTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitPageCoordinate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitSpreadsheetCell(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRemoteUserMapping(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportCategory(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportFilter(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReview(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewChecklistItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewChecklistEvent(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewEvent(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewTemplateChecklists(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewChecklists(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRole(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScm(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScmConfig(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitSubscription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitTodo(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitUser(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitUserVersionAction(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRemoteSystem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitVersion(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUITheme(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePart(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class table)
		{
			writeTable(table, null);
		}

		/**
		 * Writes all file content into the data stream.
		 */
		public void writeData(IProgressMonitor progress) throws IOException
		{
			// get a unique list of file content and save it!
			Set lobSet = engine.versionsGetUniqueContentMD5();
			// The set of unique content MD5 names from the engine is turned into an array for
			// indexed iteration.
			String[] lobNames = (String[]) (String[]) lobSet.toArray(new String[lobSet.size()]);
			// Dropping the set reference leaves only the array holding the names during the long
			// download loop.
			lobSet = null;
			// Sorting makes the large objects appear in a stable order by name from one export to
			// the next.
			Arrays.sort(lobNames);
			// With no content names the method returns before beginTask, so the monitor is never
			// started or finished here.
			if (lobNames.length == 0)
				return;

			// Each large object gets 100 units. For example, 3 names give a task of 300, and each
			// SubProgressMonitor consumes 100 of it.
			progress.beginTask("Downloading file content", 100 * lobNames.length);
			for (int v = 0; v < lobNames.length; v++)
			{
				final IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				// The writer fetches the object from the engine by name and streams it into the
				// package.
				writer.writeLargeObject(engine, lobNames[v], subtask);
				subtask.done();
			}
			progress.done();
		}
	}

	/**
	 * Writes only "configuration" related data instead of full snapshots
	 * <p/>
	 * This clears the review, defect, comment, etc data and only stores the system user, review templates,
	 * notification templates, groups, roles, scms, remote systems, etc ...
	 */
	private static class WriteConfigurationData extends DataPackageWriter.TableWriterVisitor
	{
		/**
		 * Contains only the global target id 0. Metadata values attached to reviews, users or
		 * other objects are therefore left out.
		 */
		private final Integer[] metaDataTargetIds;
		/**
		 * These are the ids of the metadata descriptions in the "TemplateCustomFields" category.
		 * They narrow only the integer metadata values.
		 */
		private final Integer[] metaDataFieldIds;
		/**
		 * The system user is fetched once in the constructor and is the only user row this writer
		 * emits.
		 */
		private final User systemUser;

		public WriteConfigurationData(DataPackageWriter writer, Engine engine, IProgressMonitor progress)
		{
			super(writer, engine, progress);
			this.systemUser = engine.userGetSystem();
			final Set<Integer> fieldIds = new HashSet<Integer>();
			for (MetaDataDescription field : engine.metaDataDescriptionsForCategory("TemplateCustomFields"))
			{
				fieldIds.add(field.getId());
			}
			// Converting to an array with the shared empty array yields a zero-length array when
			// the category has no fields.
			this.metaDataFieldIds = fieldIds.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY);
			this.metaDataTargetIds = new Integer[] { 0 }; // Global scope
		}

		/**
		 * An empty override writes nothing for that table. In this class the empty ones drop
		 * review, defect, comment, activity, version and notification data, while templates,
		 * groups, roles, SCMs, remote systems, reports and themes are written in full.
		 */
		@Override
		public void visitActivity(Class table)
		{
		}

		@Override
		public void visitAppState(Class table)
		{
		}

		@Override
		public void visitAssignment(Class table)
		{
		}

		@Override
		public void visitChangelist(Class table)
		{
		}

		@Override
		public void visitChecklist(Class table)
		{
			// Checklists are written whole because they are configuration rather than review data.
			writeTable(table, null);
		}

		@Override
		public void visitChecklistItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitComment(Class table)
		{
		}

		@Override
		public void visitConversation(Class table)
		{
		}

		@Override
		public void visitDefect(Class table)
		{
		}

		@Override
		public void visitDiffEl(Class table)
		{
		}

		@Override
		public void visitDiffPair(Class table)
		{
		}

		@Override
		public void visitExternalLink(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitFileMetrics(Class table)
		{
		}

		@Override
		public void visitFunFact(Class table)
		{
		}

		@Override
		public void visitHighlighting(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGitHubRelation(Class table)
		{
		}

		@Override
		public void visitGroupDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupGroups(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupAncestry(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupTemplates(Class table)
		{
		}

		@Override
		public void visitGroupUsers(Class table)
		{
		}

		@Override
		public void visitGroupAdmins(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitJiraAssignment(Class table)
		{
		}

		@Override
		public void visitJoinReviewChangelist(Class table)
		{
		}

		@Override
		public void visitLabeledLocation(Class table)
		{
		}

		@Override
		public void visitLexemePattern(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitLicenseCountReached(Class table)
		{
		}

		@Override
		public void visitLoginTicket(Class table)
		{
		}

		@Override
		public void visitMetaDataDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataSelectItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueCharacter(Class table)
		{
			// Character, date, string and big-string metadata values are restricted to target id 0
			// only.
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueDate(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueInteger(Class table)
		{
			// Integer values are filtered by both target id 0 and the template custom-field ids.
			// This is the only value table here that uses the second filter.
			writeMetaDataValue(table, metaDataTargetIds, metaDataFieldIds);
		}

		@Override
		public void visitMetaDataValueString(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueStringBig(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitNotification(Class table)
		{
		}

		@Override
		public void visitNotificationTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitPageCoordinate(Class table)
		{
		}

		@Override
		public void visitSpreadsheetCell(Class table)
		{
		}

		@Override
		public void visitRemoteUserMapping(Class table)
		{
		}

		@Override
		public void visitReportCategory(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportFilter(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReview(Class table)
		{
		}

		@Override
		public void visitReviewChecklistEvent(Class table)
		{
		}

		@Override
		public void visitReviewChecklistItem(Class table)
		{
		}

		@Override
		public void visitReviewEvent(Class table)
		{
		}

		@Override
		public void visitReviewTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewTemplateChecklists(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewChecklists(Class table)
		{
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRole(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScm(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScmConfig(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitSubscription(Class table)
		{
		}

		@Override
		public void visitTodo(Class table)
		{
		}

		@Override
		public void visitUser(Class table)
		{
			// An explicit one-element array replaces the table query, so the table argument is not
			// used here.
			writeTable(new User[] { systemUser });
		}

		@Override
		public void visitUserVersionAction(Class table)
		{
		}

		@Override
		public void visitRemoteSystem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitVersion(Class table)
		{
		}

		@Override
		public void visitWebUITheme(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePart(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class table)
		{
			writeTable(table, null);
		}

	}

	/**
	 * Dump the data of the given reviews to the output stream
	 */
	public static void dumpReview(OutputStream output,
			Iterable<? extends DataPackageWriter.IDataExporter> additionalData, Engine engine, List<Review> reviews,
			boolean includeFileContent, boolean cleanData, IProgressMonitor progress)
			throws IOException
	{
		// One review gives its display text. Any other count, including zero, gives the literal
		// "reviews ", so get(0) is only reached when the list has exactly one element.
		final String displayText = (reviews.size() == 1 ? reviews.get(0).getDisplayText(false)
				: "reviews ");
		// The total of 2010 is fixed: 10 for engine info, 1000 for tables and 1000 for content,
		// even when includeFileContent is false.
		progress.beginTask("Dumping " + displayText, 2010);
		final DataPackageWriter dumper = new DataPackageWriter(output);
		if (cleanData)
		{
			dumper.setDataModifier(new DataCleaner(engine));
		}
		dumper.writeSystemProperties();
		dumper.writeFiles(additionalData);
		dumper.writeEngineInfo(engine, new SubProgressMonitor(progress, 10));
		// The constructor does all the collection of versions, changelists and target ids, so the
		// engine is queried for them before write() starts.
		final WriteReviewTableData reviewWriter = new WriteReviewTableData(dumper, engine, reviews,
				new SubProgressMonitor(progress, 1000));
		reviewWriter.write();
		if (includeFileContent)
		{
			// The content step reuses the versions gathered in the constructor, so only content of
			// those versions is written.
			reviewWriter.writeData(new SubProgressMonitor(progress, 1000));
		}

		dumper.close();
		progress.done();
	}

	private static class WriteReviewTableData extends DataPackageWriter.TableWriterVisitor
	{
		/**
		 * This is the caller's list, kept for the per-review notification queries.
		 */
		private final List<Review> reviews;
		/**
		 * Maps the key "reviewId-in" to the review ids. It is the filter given to every table
		 * whose rows carry a review id.
		 */
		private final Map standardCriteria;
		/**
		 * Holds the ids of the reviews, their participants and their defects, plus 0 for global
		 * values. It is used to filter metadata values.
		 */
		private final Integer[] metaDataTargetIds;
		/**
		 * Holds every uploaded version of the reviews together with each one's previous version,
		 * with no duplicates.
		 */
		private final Version[] versions;
		/**
		 * Derived from the versions rather than from the reviews, so it also contains the
		 * changelists of the previous versions.
		 */
		private final Changelist[] changelists;
		/**
		 * Participants are appended per review into a list, so someone in several reviews appears
		 * more than once.
		 */
		private List<User> users;
		private List<Integer> reviewIds;

		public WriteReviewTableData(DataPackageWriter writer, Engine engine,
				List<Review> reviews, IProgressMonitor progress)
		{
			super(writer, engine, progress);
			this.reviews = reviews;
			List<Changelist> uploadedChangelists = new ArrayList<Changelist>();
			List<Defect> defects = new ArrayList<Defect>();
			users = new ArrayList<User>();
			reviewIds = new ArrayList<Integer>(reviews.size());
			for (Review review : reviews)
			{
				// Changelists, defects, participants and ids are gathered in one pass over the
				// reviews. The later steps rely on these lists.
				uploadedChangelists.addAll(review.getChangelists(false));
				defects.addAll(review.getDefects());
				users.addAll(review.getParticipants());
				reviewIds.add(review.getId());
			}

			// get the full list of versions (includes the before and after side of the diffs)
			HashSet<Version> set = new HashSet<Version>(uploadedChangelists.size() * 50 * 2);
			// The version set was sized for about 50 versions per changelist, doubled for the
			// previous sides. For example, 3 changelists give an initial capacity of 300.
			for (Changelist changelist : uploadedChangelists)
			{
				List<Version> chVersions = changelist.getVersions();
				Version prev;
				for (Version changelistVersion : chVersions)
				{
					prev = changelistVersion.getPreviousVersion();
					set.add(changelistVersion);
					// The null check means a version without a predecessor adds only itself.
					if (prev != null)
						set.add(prev);
				}
			}
			versions = set.toArray(new Version[set.size()]);

			// get the full list of changelists related to the review
			HashSet<Changelist> changelistSet = new HashSet<Changelist>(versions.length / 2);
			// Collecting each version's changelist pulls in the changelists that own the previous
			// versions too. The set collapses repeats.
			for (Version version : versions)
				changelistSet.add(version.getChangelist());
			changelists = changelistSet.toArray(new Changelist[changelistSet.size()]);

			standardCriteria = new HashMap();
			// The same map instance is shared by all the visits that pass standardCriteria.
			standardCriteria.put("reviewId-in", reviewIds);
			// Generate the filter criteria for all the object contained in the review
			HashSet<Integer> targetIdSet = new HashSet<Integer>(users.size() + defects.size() + 10);
			// Ids from reviews, users and defects share one set, so equal numbers from different
			// object types collapse into a single entry.
			targetIdSet.add(0); // global metadata values
			for (Review review : reviews)
			{
				targetIdSet.add(review.getId());
			}
			for (User user : users)
				targetIdSet.add(user.getId());
			for (Defect defect : defects)
				targetIdSet.add(defect.getId());
			this.metaDataTargetIds = (Integer[]) (Integer[]) targetIdSet
					.toArray(new Integer[targetIdSet.size()]);
		}

		@Override
		public void visitActivity(Class table)
		{
			// Activity rows are limited to the exported reviews through the "reviewId-in"
			// criteria.
			writeTable(table, standardCriteria);
		}

		/**
		 * App state is not part of a review export, so nothing is written.
		 */
		@Override
		public void visitAppState(Class table)
		{
		}

		@Override
		public void visitAssignment(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitChangelist(Class table)
		{
			// write the unique changelists collected above
			writeTable(changelists);
		}

		@Override
		public void visitChecklist(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitChecklistItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitComment(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitConversation(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitDefect(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitDiffEl(Class table)
		{
		}

		@Override
		public void visitDiffPair(Class table)
		{
		}

		@Override
		public void visitExternalLink(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitFileMetrics(Class table)
		{
			// A linked set keeps the metrics in version order and drops repeated entries. Versions
			// whose loadMetrics returns null add nothing.
			Set<FileMetrics> metrics = Sets.newLinkedHashSetWithExpectedSize(versions.length);
			for (Version v : versions)
			{
				FileMetrics m = v.loadMetrics();
				if (m != null)
				{
					metrics.add(m);
				}
			}
			writeTable(metrics.toArray(FileMetrics.EMPTY_ARRAY));
		}

		@Override
		public void visitFunFact(Class table)
		{
		}

		@Override
		public void visitHighlighting(Class table)
		{
		}

		@Override
		public void visitGitHubRelation(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitGroupDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupGroups(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupAncestry(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupUsers(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupTemplates(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitGroupAdmins(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitJiraAssignment(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitJoinReviewChangelist(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitLabeledLocation(Class table)
		{
			// collect the labeled locations of all versions in the reviews
			ArrayList<LabeledLocation> labeledlocs = new ArrayList<LabeledLocation>();
			// Locations are appended per version into a list, so no duplicate removal happens
			// here.
			for (Version v : versions)
			{
				List<LabeledLocation> labeledlocFromVersions = v.loadLabeledLocation();
				for (LabeledLocation loc : labeledlocFromVersions)
				{
					labeledlocs.add(loc);
				}
			}
			writeTable(labeledlocs.toArray(new LabeledLocation[0]));
		}

		@Override
		public void visitLexemePattern(Class table)
		{
		}

		@Override
		public void visitLoginTicket(Class table)
		{
		}

		@Override
		public void visitLicenseCountReached(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataDescription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataSelectItem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueCharacter(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueDate(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueInteger(Class table)
		{
			// Integer metadata values are written without a target filter, unlike the other value
			// tables in this class.
			writeTable(table, null);
		}

		@Override
		public void visitMetaDataValueString(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitMetaDataValueStringBig(Class table)
		{
			writeMetaDataValue(table, metaDataTargetIds);
		}

		@Override
		public void visitNotification(Class table)
		{
			// get the notifications of every participant of each review
			Set<Notification> set = Sets.newLinkedHashSetWithExpectedSize(users.size() * 50);
			// One criteria map is reused: "reviewId" is overwritten for each review and "userId"
			// for each participant before every query.
			HashMap criteria = new HashMap();
			for (Review review : reviews)
			{
				criteria.put("reviewId", review.getId());
				for (User user : review.getParticipants())
				{
					criteria.put("userId", user.getId());
					// Results from all the queries are merged in a linked set, so a notification
					// found through more than one query is written once.
					set.addAll(review.getEngine().queryObjectsSimple(table, criteria, 1000));
				}
			}
			writeTable(set.toArray(new Notification[set.size()]));
		}

		@Override
		public void visitNotificationTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitPageCoordinate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitSpreadsheetCell(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRemoteUserMapping(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportCategory(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportFilter(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReportTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReview(Class table)
		{
			// Review rows are matched on their own id via "id-in" rather than on "reviewId", so a
			// separate criteria map is built here.
			HashMap criteria = new HashMap();
			criteria.put("id-in", reviewIds);
			writeTable(table, criteria);
		}

		@Override
		public void visitReviewChecklistEvent(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitReviewChecklistItem(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitReviewEvent(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitReviewTemplate(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewTemplateChecklists(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitReviewChecklists(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRole(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScm(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitScmConfig(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitSubscription(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitTodo(Class table)
		{
			writeTable(table, standardCriteria);
		}

		@Override
		public void visitUser(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitUserVersionAction(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitRemoteSystem(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitVersion(Class table)
		{
			// The versions gathered in the constructor are written directly, including the
			// previous versions outside the reviews.
			writeTable(versions);
		}

		@Override
		public void visitWebUITheme(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePart(Class table)
		{
			writeTable(table, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class table)
		{
			writeTable(table, null);
		}

		/**
		 * Writes all file content into the data stream.
		 */
		public void writeData(IProgressMonitor progress) throws IOException
		{
			// get a unique list of file content and save it!
			Set set = new HashSet(versions.length);
			// Only non-empty MD5s are kept, and the set removes content shared by several
			// versions. Unlike the full export, the names are not sorted.
			for (Version v : versions)
			{
				if (!StringUtils.isEmpty(v.getContentMD5()))
					set.add(v.getContentMD5());
			}
			String[] lobNames = (String[]) (String[]) set.toArray(new String[set.size()]);
			// As in the full export, the method returns before beginTask when there is no content.
			if (lobNames.length == 0)
				return;

			// Each large object again gets 100 progress units.
			progress.beginTask("Uploading file content", 100 * lobNames.length);
			for (String lob : lobNames)
			{
				final IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				writer.writeLargeObject(engine, lob, subtask);
				subtask.done();
			}
			progress.done();
		}
	}

	/**
	 * Load all the table data from the input stream
	 */
	public static void loadEverything(final InputStream input, final Engine engine,
			IProgressMonitor progress) throws IOException
	{
		// An anonymous adapter receives the package callbacks. Its row buffer and batch size are
		// instance fields shared by all the tables it visits.
		DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter()
		{
			@Override
			public void visitEntry(String fileName, long bytes, InputStream input,
					IProgressMonitor progress) throws IOException
			{
				// Entries that are not table data or large objects are only logged with their size
				// and are not imported.
				engine.getLog().info("Skipping entry (" + bytes + " bytes): " + fileName);
			}

			@Override
			public void visitTableDataRow(String tableName, Map rowData)
			{
				// The buffer is flushed before the new row is added, so a batch never exceeds the
				// limit. With the default of 500, the 501st row triggers an insert of the first
				// 500.
				if (tableData.size() >= NUM_ROWS_TO_INSERT)
					insertTableData(tableName);
				// Each row is copied into a new HashMap, so the buffer holds its own map for every
				// row.
				tableData.add(new HashMap(rowData));
			}

			@Override
			public void visitTableEnd(String tableName)
			{
				// Flushing at table end sends the remainder and empties the shared buffer, so rows
				// of the next table never mix with this one.
				if (tableData.size() > 0)
					insertTableData(tableName);
			}

			@Override
			public void visitLargeObject(String lobName, InputStream input) throws IOException
			{
				engine.getLog().info("large object: " + lobName);

				try
				{
					ILargeObjectStore largeObjectStore = engine.getLargeObjectStore();
					// A large object already in the store is skipped. The stream is still closed
					// in the finally block.
					if (largeObjectStore.exists(lobName))
					{
						engine.getLog()
								.info(
										"skipping large object "
												+ lobName
												+ " because it already exists in content-cache");
					}
					else
					{
						largeObjectStore.save(lobName, input, new NullProgressMonitor());
					}
				}
				finally
				{
					input.close(); // close input even if we skipped processing!
				}
			}

			private void insertTableData(String tableName)
			{
				// The data class is resolved from the table name, the rows are imported, and the
				// implementation data is flushed before the buffer is cleared for the next batch.
				engine.importData(Engine.getDataObjectClass(tableName), tableData);
				engine.getImplData().flush();
				tableData.clear();
			}

			// The batch size is read from a system property, with 500 passed to parseInteger as
			// the default.
			private final int NUM_ROWS_TO_INSERT = NumberUtils.parseInteger(System
					.getProperty("com.welvitro.collab.datamodel.manager.rows.to.buffer"), 500);
			// The list is pre-sized to one batch, since it never holds more than
			// NUM_ROWS_TO_INSERT rows at a time.
			private final ArrayList<Map<?, ?>> tableData = new ArrayList<Map<?, ?>>(NUM_ROWS_TO_INSERT);
		}, input, progress);
	}

	/**
	 * Used to indicate whether special modifications should be made to the data exported in a
	 * dataset.
	 * 
	 * <p> 
	 *      The modifications are made in {@link DataCleaner#updateRowData(String, Map)} and {@link DataCleaner#writeLargeObject(InputStream, OutputStream)}
	 *      (such as setting strings to MD5 sums, replacing them with empty strings or obfuscating files)
	 * </p>
	 */
	static class DataCleaner implements DataPackageWriter.IExportDataModifier
	{
		public DataCleaner(Engine engine)
		{
			// Add any user's login and name into the replacement value map
			List<User> users = engine.usersFind(999999);
			// Each user's real name maps to "User <id>" and login to "user<id>". For example, id
			// 42 gives "User 42" and "user42". Keys are plain strings, so a later put with the
			// same key overwrites an earlier one.
			for (User user : users)
			{
				int id = user.getId();
				userReplacementValues.put(user.getRealName(), "User " + id);
				userReplacementValues.put(user.getLogin(), "user" + id);
			}

			// Add any usernames used as scm authors
			Iterator<Map<String, Object>> changelistIter = engine
					.getObjectDataIterator(Engine
							.getDataObjectClass("com.welvitro.ccollab.datamodel.ChangelistData"),
							new HashMap());
			// Authors not already mapped get numbered names in iteration order. The first new
			// author gets "scmuser-1", the second "scmuser-2", and a repeated author keeps its
			// first name.
			int id = 1;
			while (changelistIter.hasNext())
			{
				Map<String, Object> changelistData = changelistIter.next();
				final String username = (String) changelistData.get("author");
				if (!userReplacementValues.containsKey(username))
				{
					userReplacementValues.put(username, "scmuser-" + id++);
				}
			}
		}

		@Override
		public void updateRowData(String tableName, Map<String, Object> data)
		{
			// Values are replaced through Map.Entry.setValue while iterating, so the caller's map
			// is changed in place.
			Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Object> pair = iter.next();
				String key = pair.getKey();
				// The key is the table name plus the column. Because the sets hold class names,
				// such as UserData's name plus ".email", tableName must be the full data-class
				// name for any rule to match.
				String fieldName = tableName + "." + key;
				// The ignore list is checked first, so those fields stay untouched whatever the
				// other sets contain.
				if (FIELDS_TO_IGNORE.contains(fieldName))
					continue;
				Object value = data.get(key);
				// Only String values are rewritten. Numbers, dates and nulls pass through
				// unchanged.
				if (value instanceof String)
				{
					if (FIELDS_TO_REPLACE_WITH_MD5.contains(fieldName))
					{
						// The value becomes a fixed prefix followed by the ASCII MD5 of the
						// original text. Equal inputs still give equal outputs.
						pair.setValue("obfuscated: " + Hashing.getMD5Ascii((String) value));
					}
					else if (FIELDS_TO_REPLACE_WITH_NEW_VALUES.contains(fieldName)
							&& userReplacementValues.containsKey(value))
					{
						// A name field is replaced only when the constructor mapped that exact
						// value. Other values are kept, and the branch chain ends for them.
						pair.setValue(userReplacementValues.get(value));
					}
					else if (FIELDS_TO_REPLACE_WITH_EMPTY_VALUE.contains(fieldName))
					{
						pair.setValue("");
					}
					else if (FIELDS_TO_REPLACE_WITH_EMPTY_HASH.contains(fieldName))
					{
						// The password column is set to the MD5_EMPTY constant, whatever the
						// original value was.
						pair.setValue(Hashing.MD5_EMPTY);
					}
				}
			}
		}

		/**
		 * Every line of the large object is re-encoded as its MD5 line. The method always returns
		 * true once the input is exhausted.
		 */
		@Override
		public boolean writeLargeObject(InputStream input, OutputStream output) throws IOException
		{
			// MultiEncodingReader decodes the bytes and SimpleLineReader yields them line by line.
			// read() returns null at the end.
			ITypedInputStream<String> reader = (ITypedInputStream<String>) new SimpleLineReader(
					new MultiEncodingReader(input));
			Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
			String line;
			while ((line = reader.read()) != null)
			{
				writer.write(getObfuscatedLine(line));
			}
			// The writer is flushed but not closed, so the output stream stays open for the
			// package writer.
			writer.flush();
			return true;
		}

		/**
		 * Filled once by the constructor and only read afterwards, in updateRowData.
		 */
		private final HashMap<String, String> userReplacementValues = new HashMap<String, String>();

		//@formatter:off
        private static final Set<String> FIELDS_TO_REPLACE_WITH_MD5 = Stream
                .of(
                    ChangelistData.class.getName() + ".comment",
                    CommentData.class.getName() + ".text",
                    DefectData.class.getName() + ".text",
                    MetaDataValueStringBigData.class.getName() + ".value",
                    NotificationData.class.getName() + ".textPlain",
                    ReviewData.class.getName() + ".title",
                    UserData.class.getName() + ".lastName",
                    UserData.class.getName() + ".department",
                    UserData.class.getName() + ".firstName",
                    UserData.class.getName() + ".title"
                ).collect(Collectors.toSet());

        /**
         * These fields are replaced only when their value is a key in userReplacementValues.
         * Otherwise they keep their original text.
         */
        private static final Set<String> FIELDS_TO_REPLACE_WITH_NEW_VALUES = Stream
                .of(
                    UserData.class.getName() + ".name",
                    UserData.class.getName() + ".login",
                    ChangelistData.class.getName() + ".author",
                    LoginTicket.class.getName() + ".username"
                ).collect(Collectors.toSet());

        /**
         * These user contact fields are replaced with the empty string.
         */
        private static final Set<String> FIELDS_TO_REPLACE_WITH_EMPTY_VALUE = Stream
                .of(
                	UserData.class.getName() + ".email",
                	UserData.class.getName() + ".initials",
                	UserData.class.getName() + ".phone"
                ).collect(Collectors.toSet());

        /**
         * The password field is replaced with the empty-input MD5 constant rather than a hash of
         * its own value.
         */
        private static final Set<String> FIELDS_TO_REPLACE_WITH_EMPTY_HASH = Stream
                .of(
                    UserData.class.getName() + ".password"
                ).collect(Collectors.toSet());
       //@formatter:on
	}

	//@formatter:off
	private static final Set<String> FIELDS_TO_IGNORE = Stream
	        .of(
	            ScmConfigData.class.getName() + ".provider",
	            ScmData.class.getName() + ".provider"
	        ).collect(Collectors.toSet());
	//@formatter:on

	/**
	 * Take a line and return an "obfuscated" version for data exports.  Typically
	 * used to write obfuscated large-object (file version) data into an export.
	 * <pre>
	 * Usage:
	 *    String line = reader.readLine();
	 *    String obfuscated = DataPackageUtils.getObfuscatedLine(line);
	 * </pre>
	 * The content of the line is replaced by its MD5 hash; trailing CR and LF
	 * characters are kept as they are.
	 * 
	 * @param line is the line to obfuscate   This MUST be a "true" line because the line
	 * 		terminator (if any) will be left intact.
	 * @return obfuscated line.
	 */
	public static String getObfuscatedLine(String line)
	{
		// The loop scans backwards over trailing CR and LF characters. For "abc\r\n", lastChar
		// stops at 2, so "abc" is hashed and "\r\n" is appended unchanged.
		int lastChar = line.length() - 1;
		while (lastChar >= 0)
		{
			char ch = line.charAt(lastChar);
			if (ch != '\n' && ch != '\r')
				break;
			// For an empty line or one made only of terminators, lastChar ends at -1. The MD5 of
			// the empty string is then followed by the whole line, for example "\n".
			lastChar--;
		}

		// substringClamped keeps the indexes within the bounds of the line
		return Hashing.getMD5Ascii(Strings.substringClamped(line, 0, lastChar + 1))
				+ Strings.substringClamped(line, lastChar + 1);
	}
}
