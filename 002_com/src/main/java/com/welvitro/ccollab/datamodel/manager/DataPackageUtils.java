package com.welvitro.ccollab.datamodel.manager;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FileMetrics;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.LabeledLocation;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.util.Hashing;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Provides a simple interface for exporting and importing data packages
 * containing complete system data or review data.
 * 
 * @see DataPackageWriter
 */
@SuppressWarnings({"SameParameterValue"})
public final class DataPackageUtils

{
	public static void dumpEverything(OutputStream output,
												  Engine engine,
												  Iterable<? extends DataPackageWriter.IDataExporter> additionalData,
												  boolean configurationOnly,
												  boolean includeFiles,
												  boolean cleanData,
												  IProgressMonitor progress)
			throws IOException

	{
		// Total work is 10 for engine info plus 1000 for tables, plus 1000 more when includeFiles
		// is set, so 2010 with files and 1010 without; each SubProgressMonitor below claims one of
		// these shares.
		progress.beginTask("Dumping everything", 1010 + (includeFiles ? 1000 : 0));

		DataPackageWriter dumper = new DataPackageWriter(output);
		// The cleaner is attached before any write call, so each section written below is written
		// with it in place.
		if (cleanData)
		{
			dumper.setDataModifier(new DataCleaner(engine));
		}

		// Sections go out in a fixed order: system properties, exporter files, engine info, then
		// table data, then any file content.
		dumper.writeSystemProperties();
		// The cast is unchecked; because of erasure it has no runtime effect and only lets the
		// wildcard Iterable be passed to writeFiles.
		dumper.writeFiles((Iterable<DataPackageWriter.IDataExporter>) additionalData);
		dumper.writeEngineInfo(engine, new SubProgressMonitor(progress, 10));

		if (configurationOnly)
		{
			WriteConfigurationData writer = new WriteConfigurationData(dumper, engine, new SubProgressMonitor(progress, 1000));
			writer.write();
		}
		else
		{
			// write() is inherited from TableWriterVisitor; the visit methods overridden in each
			// subclass choose, per data class, what writeTable receives.
			WriteAllTableData writer = new WriteAllTableData(dumper, engine, new SubProgressMonitor(progress, 1000));
			writer.write();
			if (includeFiles)
			{
				// File content is written after all tables, through the same writer, and before it
				// is closed.
				writer.writeData(new SubProgressMonitor(progress, 1000));
			}
		}
		dumper.close();

		progress.done();
	}

	// Visitor for full exports: every visit method hands its class to writeTable with a null
	// criteria map, the same argument the review visitor uses for tables it does not narrow to one
	// review, and writeData adds the content of each distinct version MD5 known to the engine.
	public static class WriteAllTableData extends DataPackageWriter.TableWriterVisitor
	{
		public WriteAllTableData(DataPackageWriter writer, Engine engine, IProgressMonitor progress)
		{
			super(writer, engine, progress);
		}

		@Override
		public void visitActivity(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitAppState(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitAssignment(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitChangelist(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitChecklist(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitChecklistItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitComment(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitConversation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitDefect(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitDiffEl(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitDiffPair(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitExternalLink(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitFileMetrics(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitFunFact(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGitHubRelation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupGroups(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupAncestry(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupUsers(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupAdmins(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitJiraAssignment(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitJoinReviewChangelist(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitLabeledLocation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitLoginTicket(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitLicenseCountReached(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataSelectItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataValueCharacter(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataValueDate(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataValueInteger(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataValueString(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitMetaDataValueStringBig(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitNotification(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitNotificationTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitPageCoordinate(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitSpreadsheetCell(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitRemoteUserMapping(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReportCategory(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReportFilter(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReportTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReview(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewChecklistItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewChecklistEvent(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewEvent(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitRole(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitScm(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitScmConfig(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitSubscription(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitTodo(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitUser(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitUserVersionAction(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitRemoteSystem(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupTemplates(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitHighlighting(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitLexemePattern(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewChecklists(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewTemplateChecklists(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUITheme(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePart(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitVersion(Class clazz)
		{
			writeTable(clazz, null);
		}

		/**
		 * Writes each distinct content MD5 known to the engine as a large object, sorted so
		 * objects appear in ascending name order. Each object gets a 100-unit share, e.g. 3
		 * objects make a 300-unit task.
		 */
		public void writeData(IProgressMonitor progress) throws IOException
		{
			Set lobSet = engine.versionsGetUniqueContentMD5();

			String[] lobNames = (String[])lobSet.toArray(new String[lobSet.size()]);
			lobSet = null;
			Arrays.sort(lobNames);

			// An empty set returns before beginTask, so in that case the monitor passed in is
			// neither started nor marked done.
			if (lobNames.length == 0)
			{
				return;
			}

			progress.beginTask("Downloading file content", 100 * lobNames.length);
			for (int v = 0; v < lobNames.length; v++)
			{
				// A fresh sub-monitor per object, closed right after the write, so each object
				// advances the parent by exactly its 100 units.
				IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				writer.writeLargeObject(engine, lobNames[v], subtask);
				subtask.done();
			}
			progress.done();
		}
	}

	// Visitor for configuration-only exports. Visit methods left empty keep their class out of the
	// package; configuration tables such as checklists, groups, roles, templates and SCM settings
	// are written whole; the User table holds just the system user; metadata values are limited to
	// target id 0 and, for integer values, also to fields of the TemplateCustomFields category.
	private static class WriteConfigurationData extends DataPackageWriter.TableWriterVisitor
	{
		public WriteConfigurationData(DataPackageWriter writer, Engine engine, IProgressMonitor progress)
		{
			super(writer, engine, progress);

			// Captured once so visitUser can write this single row.
			systemUser = engine.userGetSystem();

			// Integer metadata values are later narrowed to the ids of TemplateCustomFields
			// descriptions; when the category has none the array is empty.
			Set<Integer> fieldIds = new HashSet<Integer>();
			for (MetaDataDescription field : engine.metaDataDescriptionsForCategory("TemplateCustomFields"))
			{
				fieldIds.add(field.getId());
			}
			// Passing EMPTY_INTEGER_OBJECT_ARRAY makes toArray return an Integer[], sized to the
			// set or empty for an empty set.
			metaDataFieldIds = fieldIds.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY);
			metaDataTargetIds = new Integer[]{0};
		}

		private final Integer[] metaDataTargetIds;
		private final Integer[] metaDataFieldIds;

		private final User systemUser;

		/**
		 * An empty visit method writes nothing for that class, so its table is absent from a
		 * configuration package.
		 */
		public void visitActivity(Class clazz)
		{
			// skip activity
		}

		public void visitAppState(Class clazz)
		{
			// skip appState
		}

		public void visitAssignment(Class clazz)
		{
			// skip assignment
		}

		public void visitChangelist(Class clazz)
		{
			// skip changelist
		}

		public void visitChecklist(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitChecklistItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitComment(Class clazz)
		{
			// skip comment
		}

		public void visitConversation(Class clazz)
		{
			// skip conversation
		}

		public void visitDefect(Class clazz)
		{
			// skip defect
		}

		public void visitDiffEl(Class clazz)
		{
			// skip diffEl
		}

		public void visitDiffPair(Class clazz)
		{
			// skip diffPair
		}

		public void visitExternalLink(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitFileMetrics(Class clazz)
		{
			// skip fileMetrics
		}

		public void visitFunFact(Class clazz)
		{
			// skip funFact
		}

		public void visitGitHubRelation(Class clazz)
		{
			// skip github relation
		}

		public void visitGroupDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupGroups(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupAncestry(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupUsers(Class clazz)
		{
			// skip groupUsers
		}

		public void visitGroupAdmins(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitJiraAssignment(Class clazz)
		{
			// skip jiraAssignment
		}

		public void visitJoinReviewChangelist(Class clazz)
		{
			// skip joinReviewChangelist
		}

		public void visitLabeledLocation(Class clazz)
		{
			// skip labeledLocation
		}

		public void visitLoginTicket(Class clazz)
		{
			// skip loginTicket
		}

		public void visitLicenseCountReached(Class clazz)
		{
			// skip licenseCountReached
		}

		public void visitMetaDataDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitMetaDataSelectItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitMetaDataValueCharacter(Class clazz)
		{
			// Character, date, string and big string values are filtered by target id only; the
			// integer variant below also filters by field id.
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueDate(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueInteger(Class clazz)
		{
			// Both arrays are passed here, so an integer value is written only if its target id is
			// 0 and its field id is a TemplateCustomFields id.
			writeMetaDataValue(clazz, metaDataTargetIds, metaDataFieldIds);
		}

		public void visitMetaDataValueString(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueStringBig(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitNotification(Class clazz)
		{
			// skip notification
		}

		public void visitNotificationTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitPageCoordinate(Class clazz)
		{
			// skip pageCoordinate
		}

		public void visitSpreadsheetCell(Class clazz)
		{
			// skip spreadsheetCell
		}

		public void visitRemoteUserMapping(Class clazz)
		{
			// skip remoteUserMapping
		}

		public void visitReportCategory(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReportFilter(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReportTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReview(Class clazz)
		{
			// skip review
		}

		public void visitReviewChecklistEvent(Class clazz)
		{
			// skip review checklist event
		}

		public void visitReviewChecklistItem(Class clazz)
		{
			// skip review checklist item
		}

		public void visitReviewEvent(Class clazz)
		{
			// skip review event
		}

		public void visitReviewTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitRole(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitScm(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitScmConfig(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitSubscription(Class clazz)
		{
			//skip
		}

		public void visitTodo(Class clazz)
		{
			// skip ToDo
		}

		public void visitUser(Class clazz)
		{
			// An explicit array is written instead of querying the class, so the exported User
			// table holds only the system user fetched in the constructor.
			writeTable(new User[]{systemUser});
		}

		public void visitUserVersionAction(Class clazz)
		{
			// skip userVersionAction
		}

		public void visitRemoteSystem(Class clazz)
		{
			//skip
		}

		@Override
		public void visitGroupTemplates(Class clazz)
		{
			//skip
		}

		@Override
		public void visitHighlighting(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitLexemePattern(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewChecklists(Class clazz)
		{
			//skip
		}

		@Override
		public void visitReviewTemplateChecklists(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUITheme(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePart(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class clazz)
		{
			writeTable(clazz, null);
		}

		/**
		 * No version rows are written, and dumpEverything adds no file content in the
		 * configuration branch.
		 */
		public void visitVersion(Class clazz)
		{
			// skip version
		}
	}

	/**
	 * Export specified review to the target package.
	 *
	 * @param output            - where to write output to
	 * @param additionalData    - exporters for external data
	 * @param review            - review to export.
	 * @param includeFileContent - when <b>false</b> no filecontent is included
	 * @param progress          - progress in export
	 */
	public static void dumpReview(OutputStream output,
											Iterable<? extends DataPackageWriter.IDataExporter> additionalData,
											Review review,
											boolean includeFileContent,
											boolean cleanData,
											IProgressMonitor progress)
			throws IOException
	{
		// The total is fixed at 2010 (10 + 1000 + 1000) whether or not includeFileContent is set;
		// the last 1000 units are handed to a sub-monitor only when the flag is true.
		progress.beginTask("Dumping " + review.getDisplayText(false), 2010);

		DataPackageWriter dumper = new DataPackageWriter(output);

		if (cleanData)
		{
			// The cleaner builds its mapping from every user and changelist in the engine, not
			// only from this review's participants.
			dumper.setDataModifier(new DataCleaner(review.getEngine()));
		}

		dumper.writeSystemProperties();
		dumper.writeFiles((Iterable<DataPackageWriter.IDataExporter>) additionalData);
		dumper.writeEngineInfo(review.getEngine(), new SubProgressMonitor(progress, 10));

		// The constructor reads the review's changelists, versions, participants and defects
		// before any table is written.
		WriteReviewTableData reviewWriter = new WriteReviewTableData(dumper, review, new SubProgressMonitor(progress, 1000));
		reviewWriter.write();
		if (includeFileContent)
		{
			reviewWriter.writeData(new SubProgressMonitor(progress, 1000));
		}
		dumper.close();

		progress.done();
	}


	// Visitor that narrows the export to one review: review-owned tables are filtered by a
	// reviewId map, the review row by its id, versions and changelists by sets derived from the
	// review's changelists, and metadata values by the ids of the review, its participants and
	// defects. Shared tables such as users, groups, roles and templates are written whole.
	private static class WriteReviewTableData extends DataPackageWriter.TableWriterVisitor
	{
		private final Review review;
		/**
		 * Raw map holding only reviewId, passed to writeTable for the tables filtered by review.
		 */
		private final Map standardCriteria;
		private final Integer[] metaDataTargetIds;
		/**
		 * Every version of the review's changelists plus each one's previous version, without
		 * duplicates.
		 */
		private final Version[] versions;
		/**
		 * Changelists owning the versions above, which can include changelists reached only
		 * through a previous version.
		 */
		private final Changelist[] changelists;
		private final List<User> users;

		public WriteReviewTableData(DataPackageWriter writer, Review review, IProgressMonitor progress)
		{
			super(writer, review.getEngine(), progress);

			this.review = review;

			final List<Changelist> uploadedChangelists = review.getChangelists();
			final List<Defect> defects = review.getDefects();
			users = review.getParticipants();

			standardCriteria = new HashMap();
			standardCriteria.put("reviewId", review.getId());

			// Capacity is changelists × 50 × 2, e.g. 3 changelists give 300; it only presizes the
			// set and does not cap it.
			HashSet<Version> set = new HashSet<Version>(uploadedChangelists.size() * 50 * 2);
			for (Changelist changelist : uploadedChangelists)
			{
				List<Version> chVersions = changelist.getVersions();
				for (Version changelistVersion : chVersions)
				{
					// The previous version is added too, so the version each one follows is also
					// in the package; a version with no previous one returns null and is skipped.
					Version prev = changelistVersion.getPreviousVersion();
					set.add(changelistVersion);
					if (prev != null)
					{
						set.add(prev);
					}
				}
			}
			versions = set.toArray(new Version[set.size()]);

			HashSet<Changelist> set1 = new HashSet<Changelist>(versions.length / 2);
			for (Version version : versions)
			{
				set1.add(version.getChangelist());
			}

			changelists = set1.toArray(new Changelist[set1.size()]);

			HashSet<Integer> set2 = new HashSet<Integer>(users.size() + defects.size() + 10);
			// Target id 0 and the review id are included with each participant and defect id; the
			// set merges overlaps, e.g. review 7 with users 3 and 4 and defect 3 yields the ids 0,
			// 7, 3 and 4 in no set order.
			set2.add(0);
			set2.add(review.getId());
			for (User user : users)
			{
				set2.add(user.getId());
			}
			for (Defect defect : defects)
			{
				set2.add(defect.getId());
			}

			metaDataTargetIds = set2.toArray(new Integer[set2.size()]);
		}

		public void visitActivity(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitAppState(Class clazz)
		{
			// skip appState
		}

		public void visitAssignment(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		/**
		 * Writes the precomputed array rather than querying the class by review.
		 */
		public void visitChangelist(Class clazz)
		{
			writeTable(changelists);
		}

		public void visitChecklist(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitChecklistItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitComment(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitConversation(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitDefect(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitDiffEl(Class clazz)
		{
			// skip diffEl
		}

		public void visitDiffPair(Class clazz)
		{
			// skip diffPair
		}

		public void visitExternalLink(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitFileMetrics(Class clazz)
		{
			// Metrics are loaded per version and versions without any are dropped; the linked set
			// keeps version order and drops metrics objects that are equal.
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

		public void visitFunFact(Class clazz)
		{
			// skip funFact
		}

		public void visitGitHubRelation(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupGroups(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupAncestry(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupUsers(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitGroupAdmins(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitJiraAssignment(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitJoinReviewChangelist(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitLabeledLocation(Class clazz)
		{
			// Gathers labeled locations of every exported version, previous versions included; the
			// list keeps any duplicates the versions return.
			ArrayList<LabeledLocation> labeledlocs = new ArrayList<LabeledLocation>();
			for (Version v : versions)
			{
				List<LabeledLocation> labeledlocFromVersions = v.loadLabeledLocation();
				for(LabeledLocation loc : labeledlocFromVersions)
				{
					labeledlocs.add(loc);
				}
			}
			writeTable(labeledlocs.toArray(new LabeledLocation[0]));
		}

		public void visitLoginTicket(Class clazz)
		{
			// skip loginTicket
		}

		public void visitLicenseCountReached(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitMetaDataDescription(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitMetaDataSelectItem(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitMetaDataValueCharacter(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueDate(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueInteger(Class clazz)
		{
			// Integer metadata values are written whole here, unlike the other value types, which
			// are filtered by metaDataTargetIds.
			writeTable(clazz, null);
		}

		public void visitMetaDataValueString(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueStringBig(Class clazz)
		{
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitNotification(Class clazz)
		{
			// One query per participant reuses the same map, overwriting userId each pass while
			// reviewId stays; the linked set drops rows returned for more than one participant and
			// keeps first-seen order.
			Set<Notification> set = Sets.newLinkedHashSetWithExpectedSize(users.size() * 50);

			HashMap criteria = new HashMap();
			criteria.put("reviewId", review.getId());
			for (User user : users)
			{
				criteria.put("userId", user.getId());
				set.addAll(review.getEngine().queryObjectsSimple(clazz, criteria, 1000));
			}

			writeTable(set.toArray(new Notification[set.size()]));
		}

		public void visitNotificationTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitPageCoordinate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitSpreadsheetCell(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitRemoteUserMapping(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReportCategory(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReportFilter(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReportTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitReview(Class clazz)
		{
			// A separate map keyed by id, since the review row is matched on its id column rather
			// than on reviewId.
			HashMap criteria = new HashMap();
			criteria.put("id", review.getId());

			writeTable(clazz, criteria);
		}

		public void visitReviewChecklistEvent(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitReviewChecklistItem(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitReviewEvent(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitReviewTemplate(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitRole(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitScm(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitScmConfig(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitSubscription(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitTodo(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		public void visitUser(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitUserVersionAction(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitRemoteSystem(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitGroupTemplates(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitHighlighting(Class clazz)
		{
			//skip
		}

		@Override
		public void visitLexemePattern(Class clazz)
		{
			//skip
		}

		@Override
		public void visitRemoteSystemReviewTemplateRelation(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitReviewChecklists(Class clazz)
		{
			writeTable(clazz, standardCriteria);
		}

		@Override
		public void visitReviewTemplateChecklists(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUITheme(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePart(Class clazz)
		{
			writeTable(clazz, null);
		}

		@Override
		public void visitWebUIThemePartInfo(Class clazz)
		{
			writeTable(clazz, null);
		}

		public void visitVersion(Class clazz)
		{
			// Writes the precomputed versions, including previous versions outside the review.
			writeTable(versions);
		}

		/**
		 * Collects the distinct non-empty content MD5 values of the exported versions and writes
		 * each as a large object with a 100-unit share. Unlike the full export the names are not
		 * sorted, so their order follows the HashSet; with no names it returns before beginTask.
		 */
		public void writeData(IProgressMonitor progress) throws IOException
		{
			HashSet set = new HashSet(versions.length);
			for (Version v : versions)
			{
				if (!StringUtils.isEmpty(v.getContentMD5()))
				{
					set.add(v.getContentMD5());
				}
			}

			String[] lobNames = (String[])set.toArray(new String[set.size()]);

			if (lobNames.length == 0)
			{
				return;
			}

			progress.beginTask("Uploading file content", 100 * lobNames.length);
			for (String lob : lobNames)
			{
				IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				writer.writeLargeObject(engine, lob, subtask);
				subtask.done();
			}
			progress.done();
		}
	}

	public static void loadEverything(InputStream input, final Engine engine, IProgressMonitor progress)
			throws IOException
	{
		// The anonymous adapter overrides only the callbacks it handles; the others keep
		// DataPackageVisitorAdapter's behavior.
		DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter()
		{
			public void visitEntry(String fileName, long bytes, InputStream input, IProgressMonitor progress) throws IOException
			{
				// Entries delivered to visitEntry are logged with their size and not imported.
				engine.getLog().info("Skipping entry (" + bytes + " bytes): " + fileName);
			}

			private static final int NUM_ROWS_TO_INSERT = 500;

			public void visitTableDataRow(String tableName, Map rowData)
			{
				// Inserting before adding caps each batch at 500 rows: the 501st row triggers an
				// insert of the first 500 and then starts the next batch.
				if (tableData.size() >= NUM_ROWS_TO_INSERT)
				{
					insertTableData(tableName);
				}
				// A copy is buffered rather than the passed map, so the buffer does not depend on
				// what the caller later does with rowData.
				tableData.add(new HashMap(rowData));
			}

			@Override
			public void visitTableEnd(String tableName)
			{
				// Flushes the remainder at each table end, so the buffer never carries rows into
				// the next table, whose name insertTableData would otherwise use for them.
				if (tableData.size() > 0)
				{
					insertTableData(tableName);
				}
			}

			@Override
			public void visitLargeObject(String lobName, InputStream input) throws IOException
			{
				engine.getLog().info("large object: " + lobName);
				try
				{
					ILargeObjectStore largeObjectStore = engine.getLargeObjectStore();
					// Content already in the store is kept and the incoming stream is left unread.
					if (largeObjectStore.exists(lobName))
					{
						engine.getLog().info("skipping large object " + lobName + " because it already exists in content-cache");
					}
					else
					{
						largeObjectStore.save(lobName, input, new NullProgressMonitor());
					}
				}
				finally
				{
					// Closed in every case, including when the object is skipped or save throws.
					input.close();
				}

			}

			private void insertTableData(String tableName)
			{
				// Maps the table name back to its data object class, inserts the batch, flushes
				// engine data, and only then empties the buffer for reuse.
				engine.createWithIdMulti(Engine.getDataObjectClass(tableName), tableData);
				engine.getImplData().flush();
				tableData.clear();
			}

			// One buffer shared across tables; it holds a single table's rows at a time because
			// visitTableEnd empties it.
			private final ArrayList<Map<?, ?>> tableData = new ArrayList<Map<?, ?>>(NUM_ROWS_TO_INSERT);
		}, input, progress);
	}

	// Export modifier that replaces personal data: real names and logins become "User N" and
	// "userN" by user id, changelist authors not already mapped get "scmuser-N", selected fields
	// are hashed, blanked or set to Hashing.MD5_EMPTY, and large object content is rewritten line
	// by line.
	static class DataCleaner implements DataPackageWriter.IExportDataModifier
	{
		@SuppressWarnings({"unchecked"})
		public DataCleaner(Engine engine)
		{
			// A user's real name and login map to text built from the same id, e.g. user 12 gives
			// "User 12" and "user12"; a later user with the same name or login overwrites the
			// earlier mapping.
			List<User> users = engine.usersFind(999999);
			for (User user : users)
			{
				int id = user.getId();
				replacementValues.put(user.getRealName(), "User " + id);
				replacementValues.put(user.getLogin(), "user" + id);
			}

			Iterator<Map<String, Object>> changelistIter = engine.getObjectDataIterator(Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.ChangelistData"), new HashMap());
			int id = 1;
			while (changelistIter.hasNext())
			{
				Map<String, Object> changelistData = changelistIter.next();
				String username = (String)changelistData.get("author");
				// Authors already mapped as a user name or login keep that mapping; each new
				// author takes the next number from 1, e.g. authors a, b, a give scmuser-1 and
				// scmuser-2.
				if (!replacementValues.containsKey(username))
				{
					replacementValues.put(username, "scmuser-" + (id++));
				}
			}
		}

		/**
		 * Original string values mapped to their replacements; consulted for every String field
		 * not handled by an earlier rule, whatever its column.
		 */
		private final HashMap<String, String> replacementValues = new HashMap<String, String>();

		@SuppressWarnings({"unchecked"})
		public void updateRowData(String tableName, Map<String, Object> data)
		{
			// Values are replaced in place through Map.Entry.setValue, so the caller's map is
			// changed; no entries are added or removed.
			Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Object> pair = iter.next();
				String key = pair.getKey();
				// Rules are keyed by data class name, a dot, and the column, as in
				// "com.welvitro.ccollab.datamodel.UserData.email".
				String fieldName = tableName + "." + key;
				// Provider columns skip every rule, so a provider value equal to a user name keeps
				// its original text.
				if (FIELDS_TO_IGNORE.contains(fieldName))
				{
					continue;
				}
				// Values that are not Strings, such as numbers, pass through unchanged.
				Object value = data.get(key);
				if (value instanceof String)
				{
					// Rule order matters: the hash rule runs before the lookup, so a changelist
					// comment equal to a login is hashed, not renamed; the lookup runs before the
					// fixed field rules, so a user email equal to a known name gets the mapped
					// name instead of being blanked.
					if (FIELDS_TO_REPLACE_WITH_MD5.contains(fieldName))
					{
						pair.setValue("obfuscated: " + Hashing.getMD5Ascii((String)value));
						continue;
					}
					if (replacementValues.containsKey(value))
					{
						pair.setValue(replacementValues.get(value));
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.password".equals(fieldName))
					{
						pair.setValue(Hashing.MD5_EMPTY);
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.email".equals(fieldName))
					{
						pair.setValue("");
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.initials".equals(fieldName))
					{
						pair.setValue("");
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.phone".equals(fieldName))
					{
						pair.setValue("");
						continue;
					}
				}
			}
		}

		public boolean writeLargeObject(InputStream input, OutputStream output) throws IOException
		{
			SimpleLineReader reader = new SimpleLineReader(new MultiEncodingReader(input));

			// An OutputStreamWriter with no charset argument encodes with the platform default.
			Writer writer = new OutputStreamWriter(output);

			String line;
			while ((line = reader.read()) != null)
			{
				writer.write(getObfuscatedLine(line));
			}
			// Flushed but not closed, so output stays open for the caller.
			writer.flush();

			// we handle this
			return true;
		}

		/**
		 * Fully qualified class.column names whose String values become a fixed prefix followed by
		 * the MD5 of the value.
		 */
		private static final HashSet<String> FIELDS_TO_REPLACE_WITH_MD5 = getFieldsToReplaceWithMd5();

		private static final HashSet<String> getFieldsToReplaceWithMd5()
		{
			HashSet<String> set = new HashSet<String>();
			set.add("com.welvitro.ccollab.datamodel.ChangelistData.comment");
			return set;
		}

		/**
		 * Fully qualified class.column names that updateRowData passes through unchanged.
		 */
		private static final HashSet<String> FIELDS_TO_IGNORE = getFieldsToIgnore();

		private static final HashSet<String> getFieldsToIgnore()
		{
			HashSet<String> set = new HashSet<String>();
			set.add("com.welvitro.ccollab.datamodel.ScmConfigData.provider");
			set.add("com.welvitro.ccollab.datamodel.ScmData.provider");
			return set;
		}
	}

	// Replaces the text of a line with its MD5 from Hashing.getMD5Ascii while keeping any trailing
	// CR and LF characters. lastChar walks back over them, e.g. for "ab\r\n" it stops at index 1,
	// so "ab" is hashed and "\r\n" is appended; a line made only of terminators leaves lastChar at
	// -1 and hashes an empty prefix.
	public static String getObfuscatedLine(String line)
	{

		int lastChar = line.length() - 1;
		while (lastChar >= 0)
		{
			char ch = line.charAt(lastChar);
			if ((ch == '\n') || (ch == '\r'))
			{
				lastChar--;
			}
			else
			{
				break;
			}
		}
		// The first call takes characters up to and including lastChar, the second the terminator
		// tail from lastChar + 1.
		return (Hashing.getMD5Ascii(Strings.substringClamped(line, 0, lastChar + 1)) +
				  Strings.substringClamped(line, lastChar + 1));
	}
}
