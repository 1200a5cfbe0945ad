/*
 * Writes the collaboration database into a data package and reads it back. dumpEverything and
 * dumpReview give DataPackageWriter a fixed header of system properties, extra files and engine
 * info. Then one of three table visitors picks which rows of each table go out, and the full and
 * review dumps can also stream stored file content. DataCleaner can be plugged into the writer to
 * replace names, logins and contact fields and to hash content lines. loadVersion and
 * loadEverything walk a package with visitor callbacks: the first reads only the version property,
 * the second bulk-inserts rows in batches and stores large objects.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FileMetrics;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.Hashing;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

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
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class DataPackageUtils {
	/**
	 * Writes a package for the whole engine, or only its configuration tables when
	 * configurationOnly is set. includeFiles matters only for the full dump, and cleanData
	 * attaches a DataCleaner before anything is written so every later row passes through it.
	 */
	public static void dumpEverything(OutputStream output, Engine engine, Iterable<DataPackageWriter.IDataExporter> additionalData,
			boolean configurationOnly, boolean includeFiles, boolean cleanData, IProgressMonitor progress)
			throws IOException {
		// The total is 10 units for engine info plus 1000 for the tables, plus 1000 more for file
		// content. With includeFiles true that is 2010 units; with it false it is 1010, and the
		// sub-monitors below claim exactly those shares.
		progress.beginTask("Dumping everything", 1010 + (includeFiles ? 1000 : 0));

		DataPackageWriter dumper = new DataPackageWriter(output);

		if (cleanData)
			dumper.setDataModifier(new DataCleaner(engine));

		dumper.writeSystemProperties();
		dumper.writeFiles(additionalData);
		dumper.writeEngineInfo(engine, new SubProgressMonitor(progress, 10));

		// With configurationOnly set, includeFiles is ignored and no file content is written.
		if (configurationOnly) {
			WriteConfigurationData writer = new WriteConfigurationData(dumper, engine, new SubProgressMonitor(progress,
					1000));
			writer.write();
		} else {
			WriteAllTableData writer = new WriteAllTableData(dumper, engine, new SubProgressMonitor(progress, 1000));
			writer.write();
			if (includeFiles) {
				writer.writeData(new SubProgressMonitor(progress, 1000));
			}
		}

		// The writer is closed only on the normal path; an IOException thrown above leaves it and
		// the monitor unfinished.
		dumper.close();
		progress.done();
	}

	/**
	 * Full-dump visitor: every visit method passes its table class to writeTable with no criteria
	 * map, so each table is written without the filters the review visitor uses.
	 */
	private static class WriteAllTableData extends DataPackageWriter.TableWriterVisitor {
		public WriteAllTableData(DataPackageWriter writer, Engine engine, IProgressMonitor progress) {
			super(writer, engine, progress);
		}

		/**
		 * Writes one large object per distinct content MD5 known to the engine. The names are
		 * sorted first, so the package lists them in a stable order from run to run.
		 */
		public void writeData(IProgressMonitor progress) throws IOException {
			Set lobSet = engine.versionsGetUniqueContentMD5();
			String[] lobNames = (String[]) (String[]) lobSet.toArray(new String[lobSet.size()]);
			// Drops the reference so the set can be collected while the possibly long copy loop
			// runs.
			lobSet = null;
			Arrays.sort(lobNames);

			// With no content the method returns before beginTask, so the given monitor gets
			// neither a start nor a done call.
			if (lobNames.length == 0) {
				return;
			}

			// Each object gets 100 units; for example three objects make 300 units, and each
			// SubProgressMonitor consumes its 100 when done is called.
			progress.beginTask("Downloading file content", 100 * lobNames.length);

			for (int v = 0; v < lobNames.length; ++v) {
				IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				writer.writeLargeObject(engine, lobNames[v], subtask);
				subtask.done();
			}

			progress.done();
		}

		public void visitActivity(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitAppState(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitAssignment(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitChangelist(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitComment(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitDefect(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitDiffEl(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitDiffPair(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitExternalLink(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitFileMetrics(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitFunFact(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupGroups(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupAncestry(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupUsers(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupAdmins(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitIssue(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitJoinReviewChangelist(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitLabeledLocation(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitLoginTicket(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataSelectItem(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueCharacter(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueDate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueInteger(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueString(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueStringBig(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitNotification(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitNotificationTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitPageCoordinate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportCategory(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportFilter(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReview(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReviewEvent(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReviewTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitRole(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScm(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScmConfig(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitSubscription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitTodo(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitUser(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitVersion(Class clazz) {
			writeTable(clazz, null);
		}
	}

	/**
	 * Configuration-only visitor: per-review data such as activities, comments, defects,
	 * changelists and versions is skipped, while group, role, SCM, report, template and metadata
	 * definition tables are written in full.
	 */
	private static class WriteConfigurationData extends DataPackageWriter.TableWriterVisitor {
		/**
		 * Holds only target id 0; the metadata value visits below use it to limit which values go
		 * out.
		 */
		private final Integer[] metaDataTargetIds;
		/**
		 * Ids of the metadata fields in the "TemplateCustomFields" category; only integer metadata
		 * values are filtered by them as well.
		 */
		private final Integer[] metaDataFieldIds;
		private final User systemUser;

		public WriteConfigurationData(DataPackageWriter writer, Engine engine, IProgressMonitor progress) {
			super(writer, engine, progress);
			// Looked up once here because visitUser writes just this one user, not the whole user
			// table.
			systemUser = engine.userGetSystem();

			Set<Integer> fieldIds = new HashSet<Integer>();
			for (MetaDataDescription field : engine.metaDataDescriptionsForCategory("TemplateCustomFields")) {
				fieldIds.add(field.getId());
			}
			// An empty category yields a zero-length array.
			metaDataFieldIds = (Integer[]) fieldIds.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY);

			metaDataTargetIds = new Integer[] { 0 };
		}

		public void visitActivity(Class clazz) {
		}

		public void visitAppState(Class clazz) {
		}

		public void visitAssignment(Class clazz) {
		}

		public void visitChangelist(Class clazz) {
		}

		public void visitComment(Class clazz) {
		}

		public void visitDefect(Class clazz) {
		}

		public void visitDiffEl(Class clazz) {
		}

		public void visitDiffPair(Class clazz) {
		}

		public void visitExternalLink(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitFileMetrics(Class clazz) {
		}

		public void visitFunFact(Class clazz) {
		}

		public void visitGroupDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupGroups(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupAncestry(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupUsers(Class clazz) {
		}

		public void visitGroupAdmins(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitIssue(Class clazz) {
		}

		public void visitJoinReviewChangelist(Class clazz) {
		}

		public void visitLabeledLocation(Class clazz) {
		}

		public void visitLoginTicket(Class clazz) {
		}

		public void visitMetaDataDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataSelectItem(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueCharacter(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueDate(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueInteger(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds, metaDataFieldIds);
		}

		public void visitMetaDataValueString(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueStringBig(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitNotification(Class clazz) {
		}

		public void visitNotificationTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitPageCoordinate(Class clazz) {
		}

		public void visitReportCategory(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportFilter(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReview(Class clazz) {
		}

		public void visitReviewEvent(Class clazz) {
		}

		public void visitReviewTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitRole(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScm(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScmConfig(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitSubscription(Class clazz) {
		}

		public void visitTodo(Class clazz) {
		}

		public void visitUser(Class clazz) {
			// Writes the single system user object, so no other accounts reach a configuration
			// package.
			writeTable(new User[] { systemUser });
		}

		public void visitVersion(Class clazz) {
		}
	}

	/**
	 * Writes a package for one review. Unlike dumpEverything, it always includes file content, so
	 * the task is always 2010 units: 10 for engine info, 1000 for the tables and 1000 for content.
	 */
	public static void dumpReview(OutputStream output, Iterable<DataPackageWriter.IDataExporter> additionalData, Review review,
			boolean cleanData, IProgressMonitor progress) throws IOException {
		progress.beginTask("Dumping " + review.getDisplayText(false), 2010);

		DataPackageWriter dumper = new DataPackageWriter(output);

		if (cleanData)
			dumper.setDataModifier(new DataCleaner(review.getEngine()));

		dumper.writeSystemProperties();
		dumper.writeFiles(additionalData);
		dumper.writeEngineInfo(review.getEngine(), new SubProgressMonitor(progress, 10));
		WriteReviewTableData reviewWriter = new WriteReviewTableData(dumper, review, new SubProgressMonitor(progress,
				1000));
		reviewWriter.write();
		reviewWriter.writeData(new SubProgressMonitor(progress, 1000));

		dumper.close();
		progress.done();
	}

	/**
	 * Review visitor: the constructor gathers, once, the versions, changelists, participants and
	 * metadata target ids tied to the review. The visit methods then either filter by reviewId,
	 * write those gathered objects, write whole shared tables, or skip tables.
	 */
	private static class WriteReviewTableData extends DataPackageWriter.TableWriterVisitor {
		private final Review review;
		/**
		 * Maps "reviewId" to this review's id; passed as the criteria for tables whose rows belong
		 * to one review.
		 */
		private final Map standardCriteria;
		private final Integer[] metaDataTargetIds;
		/**
		 * Each version of each attached changelist plus that version's previous version, with no
		 * duplicates, so diffs can be rebuilt from the package.
		 */
		private final Version[] versions;
		/**
		 * Changelists owning any gathered version. Because previous versions are included, this
		 * can contain changelists not attached to the review.
		 */
		private final Changelist[] changelists;
		private final List<User> users;

		public WriteReviewTableData(DataPackageWriter writer, Review review, IProgressMonitor progress) {
			super(writer, review.getEngine(), progress);

			this.review = review;
			List<Changelist> uploadedChangelists = review.getChangelists();
			List<Defect> defects = review.getDefects();
			users = review.getParticipants();

			standardCriteria = new HashMap<String, Integer>();
			standardCriteria.put("reviewId", review.getId());

			// Sized for about 50 versions per changelist, doubled because each version can add its
			// predecessor; the guess affects only the initial capacity.
			HashSet<Version> set = new HashSet<Version>(uploadedChangelists.size() * 50
					* 2 /* version *and* previous version */);
			for (Changelist changelist : uploadedChangelists) {
				List<Version> chVersions = changelist.getVersions();
				for (Version changelistVersion : chVersions) {
					Version prev = changelistVersion.getPreviousVersion();
					set.add(changelistVersion);
					if (prev != null)
						set.add(prev);
				}
			}
			versions = set.toArray(new Version[set.size()]);

			HashSet<Changelist> changelistSet = new HashSet<Changelist>(versions.length / 2);
			for (Version version : versions) {
				changelistSet.add(version.getChangelist());
			}
			changelists = changelistSet.toArray(new Changelist[changelistSet.size()]);

			// Target ids mix 0, the review id, participant ids and defect ids in one set, so equal
			// ids from different tables collapse into one entry.
			HashSet<Integer> targetIdSet = new HashSet<Integer>(users.size() + defects.size() + 10);
			targetIdSet.add(0);
			targetIdSet.add(review.getId());
			for (User user : users) {
				targetIdSet.add(user.getId());
			}
			for (Defect defect : defects) {
				targetIdSet.add(defect.getId());
			}
			metaDataTargetIds = (Integer[]) targetIdSet.toArray(new Integer[targetIdSet.size()]);
		}

		public void visitActivity(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitAppState(Class clazz) {
			// do nothing
		}

		public void visitAssignment(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitChangelist(Class clazz) {
			writeTable(changelists);
		}

		public void visitComment(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitDefect(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitDiffEl(Class clazz) {
			// do nothing
		}

		public void visitDiffPair(Class clazz) {
			// do nothing
		}

		public void visitExternalLink(Class clazz) {
			writeTable(clazz, null);
		}

		/**
		 * Loads metrics per gathered version and leaves out versions whose loadMetrics returns
		 * null, so the array can be shorter than versions.
		 */
		public void visitFileMetrics(Class clazz) {
			ArrayList<FileMetrics> metrics = new ArrayList<FileMetrics>(versions.length);
			for (Version v : versions) {
				FileMetrics m = v.loadMetrics();
				if (m != null)
					metrics.add(m);
			}
			writeTable((FileMetrics[]) metrics.toArray(FileMetrics.EMPTY_ARRAY));
		}

		public void visitFunFact(Class clazz) {
			// do nothing
		}

		public void visitGroupDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupGroups(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupAncestry(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupUsers(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitGroupAdmins(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitIssue(Class clazz) {
			// do nothing
		}

		public void visitJoinReviewChangelist(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitLabeledLocation(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitLoginTicket(Class clazz) {
			// do nothing
		}

		public void visitMetaDataDescription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataSelectItem(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueCharacter(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueDate(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueInteger(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitMetaDataValueString(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		public void visitMetaDataValueStringBig(Class clazz) {
			writeMetaDataValue(clazz, metaDataTargetIds);
		}

		/**
		 * Queries notifications once per participant with reviewId and userId criteria. The same
		 * map is reused, and each put replaces the previous userId. Results go into a list, so
		 * rows returned for more than one query would be kept twice.
		 */
		public void visitNotification(Class clazz) {
			ArrayList<Notification> set = new ArrayList<Notification>(users.size() * 50);

			Map criteria = new HashMap();
			criteria.put("reviewId", review.getId());
			for (User user : users) {
				criteria.put("userId", user.getId());
				set.addAll(review.getEngine().queryObjectsSimple(clazz, criteria, 1000));
			}

			writeTable((Notification[]) set.toArray(new Notification[set.size()]));
		}

		public void visitNotificationTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitPageCoordinate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportCategory(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportFilter(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitReportTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		/**
		 * The review table is keyed by its own "id" column, so the shared reviewId criteria would
		 * not match here.
		 */
		public void visitReview(Class clazz) {
			Map criteria = new HashMap();
			criteria.put("id", review.getId());
			writeTable(clazz, criteria);
		}

		public void visitReviewEvent(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitReviewTemplate(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitRole(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScm(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitScmConfig(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitSubscription(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitTodo(Class clazz) {
			writeTable(clazz, standardCriteria);
		}

		public void visitUser(Class clazz) {
			writeTable(clazz, null);
		}

		public void visitVersion(Class clazz) {
			writeTable(versions);
		}

		/**
		 * Same copy loop as the full dump, but limited to the content of gathered versions.
		 * Versions with a null or empty content MD5 are skipped, and the names come from a
		 * HashSet, so the write order is not sorted.
		 */
		public void writeData(IProgressMonitor progress) throws IOException {

			HashSet set = new HashSet(versions.length);

			for (int v = 0; v < versions.length; ++v) {
				if (!StringUtils.isEmpty(versions[v].getContentMD5()))
					set.add(versions[v].getContentMD5());
			}

			String[] lobNames = (String[]) (String[]) set.toArray(new String[set.size()]);

			if (lobNames.length == 0) {
				return;
			}

			progress.beginTask("Uploading file content", 100 * lobNames.length);

			for (int v = 0; v < lobNames.length; ++v) {
				IProgressMonitor subtask = new SubProgressMonitor(progress, 100);
				writer.writeLargeObject(engine, lobNames[v], subtask);
				subtask.done();
			}

			progress.done();
		}
	}

	/**
	 * Reads a package only to find the "version" property in its product.properties entry. If no
	 * such entry is visited, version is never set.
	 */
	public static String loadVersion(InputStream input, IProgressMonitor progress) throws IOException {
		final ClosureReturn<String> version = new ClosureReturn<String>();

		DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter() {
			public void visitEntry(String fileName, long fileSize, InputStream input, IProgressMonitor progress)
					throws IOException {

				if ("product.properties".equals(fileName)) {
					Properties productProperties = new Properties();
					productProperties.load(input);
					version.set(productProperties.getProperty("version"));
				}
			}
		}, input, progress);

		return version.get();
	}

	/**
	 * Restores a package into the engine: rows are buffered per table and inserted with their
	 * stored ids in batches, other file entries are only logged, and large objects go into the
	 * engine's large object store.
	 */
	public static void loadEverything(InputStream input, final Engine engine, IProgressMonitor progress)
			throws IOException {

		DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter() {

			public void visitEntry(final String fileName, final long bytes, InputStream input, IProgressMonitor progress) throws IOException {
				engine.getLog().info("Skipping entry (" + bytes + " bytes): " + fileName);
			}

			// Flushes before adding, so the buffer never holds more than NUM_ROWS_TO_INSERT rows.
			// With 2500 rows, inserts of 1000 happen as rows 1001 and 2001 arrive, and
			// visitTableEnd inserts the last 500.
			public void visitTableDataRow(String tableName, Map rowData) {
				if (tableData.size() >= NUM_ROWS_TO_INSERT)
					insertTableData(tableName);

				tableData.add(new HashMap(rowData)); // have to make a copy
			}

			// Inserts whatever is left for the table. A table with no rows causes no insert call.
			public void visitTableEnd(final String tableName) {
				if (tableData.size() > 0)
					insertTableData(tableName);
			}

			// Content already in the store is not overwritten. The entry stream is closed in the
			// finally block on both branches, even if save throws.
			public void visitLargeObject(final String lobName, InputStream input) throws IOException {
				engine.getLog().info("large object: "+ lobName);
				try {
					ILargeObjectStore largeObjectStore = engine.getLargeObjectStore();
					if (largeObjectStore.exists(lobName)) {
						engine.getLog().info("skipping large object " + lobName + " because it already exists in content-cache");
					} else {
						largeObjectStore.save(lobName, input, new NullProgressMonitor());
					}
				} finally {
					input.close();
				}
			}

			// The tableName from the package picks the data class through
			// Engine.getDataObjectClass. Clearing afterwards lets the same buffer serve the next
			// batch and the next table.
			private void insertTableData(String tableName) {
				engine.createWithIdMulti(Engine.getDataObjectClass(tableName), tableData);
				tableData.clear();
			}

			private static final int NUM_ROWS_TO_INSERT = 1000;

			private final ArrayList<Map<?, ?>> tableData = new ArrayList<Map<?, ?>>(NUM_ROWS_TO_INSERT);
		}, input, progress);
	}

	/**
	 * Export modifier that rewrites string row values and replaces each content line with its MD5.
	 * The replacement table is built once from the engine's users and changelist authors when the
	 * cleaner is constructed.
	 */
	static class DataCleaner implements DataPackageWriter.IExportDataModifier {

		public DataCleaner(Engine engine) {
			// Each user adds two keys: for example id 7 maps its real name to "User 7" and its
			// login to "user7". A later user with the same name or login overwrites the earlier
			// mapping.
			List<User> users = engine.usersFind(999999);
			for (User user : users) {
				final int id = user.getId();
				replacementValues.put(user.getRealName(), "User " + id);
				replacementValues.put(user.getLogin(), "user" + id);
			}

			// Changelist authors not already known as a name or login get "scmuser-" plus a
			// counter starting at 1, in iterator order; repeated authors keep their first number.
			Iterator<Map<String, Object>> changelistIter = engine.getObjectDataIterator(Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.ChangelistData"), new HashMap());
			int id = 1;
			while(changelistIter.hasNext()) {
				Map<String, Object> changelistData = changelistIter.next();
				String username = (String) changelistData.get("author");
				if (!replacementValues.containsKey(username)) {
					replacementValues.put(username, "scmuser-" + id++);
				}
			}
		}

		/**
		 * Only String values change, and at most one rule applies to each value, in this order:
		 * MD5 for listed fields, then any value equal to a known name, login or author, then the
		 * fixed UserData fields. A password equal to a login therefore gets the login's
		 * replacement, not the MD5_EMPTY constant.
		 */
		public void updateRowData(String tableName, Map<String, Object> data) {
			Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> pair = iter.next();
				String key = pair.getKey();
				// Keys are qualified by table, for example
				// "com.welvitro.ccollab.datamodel.ChangelistData.comment", to match the constants
				// below.
				String fieldName = tableName + "." + key;
				Object value = data.get(key);

				if (value instanceof String) {
					if (FIELDS_TO_REPLACE_WITH_MD5.contains(fieldName)) {
						// The text itself is dropped; only its MD5 hash is kept, after a fixed
						// prefix.
						pair.setValue("obfuscated: " + Hashing.getMD5Ascii((String) value));
						continue;
					}

					if (replacementValues.containsKey(value)) {
						pair.setValue((String) replacementValues.get(value));
						continue;
					}

					if ("com.welvitro.ccollab.datamodel.UserData.password".equals(fieldName)) {
						pair.setValue(Hashing.MD5_EMPTY);
						continue;
					}

					if ("com.welvitro.ccollab.datamodel.UserData.email".equals(fieldName)) {
						pair.setValue("");
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.initials".equals(fieldName)) {
						pair.setValue("");
						continue;
					}
					if ("com.welvitro.ccollab.datamodel.UserData.phone".equals(fieldName)) {
						pair.setValue("");
						continue;
					}
				}
			}
		}

		/**
		 * Rewrites a large object line by line with the line-hashing helper below. The writer uses
		 * the platform default charset, and it is flushed but not closed, so the output stream
		 * stays open for the caller.
		 */
		public boolean writeLargeObject(InputStream input, OutputStream output) throws IOException {
			ITypedInputStream<String> reader = new SimpleLineReader(new MultiEncodingReader(input));

			Writer writer = new OutputStreamWriter(output);

			String line;
			while ((line = reader.read()) != null) {
			      writer.write(getObfuscatedLine(line));
			}

			writer.flush();

			return true;
		}

		/**
		 * Keyed by original string; values are the substitutes. It is filled only in the
		 * constructor and only read afterwards.
		 */
		private final HashMap<String, String> replacementValues = new HashMap<String, String>();
		private static final HashSet<String> FIELDS_TO_REPLACE_WITH_MD5 = getFieldsToReplaceWithMd5();

		private static final HashSet<String> getFieldsToReplaceWithMd5() {
			HashSet<String> set = new HashSet<String>();
			set.add("com.welvitro.ccollab.datamodel.ChangelistData.comment");
			return set;
		}
	}

	/**
	 * Hashes a line's text but keeps its trailing CR and LF characters as they are. For "abc\r\n",
	 * lastChar moves from 4 to 2, so the result is the MD5 of "abc" followed by "\r\n". A line
	 * made only of line breaks keeps those breaks after the hash of empty text.
	 */
	public static String getObfuscatedLine(String line) {
			int lastChar = line.length() - 1;

			for (; lastChar >= 0; --lastChar) {
				char ch = line.charAt(lastChar);
				if (ch == '\n' || ch == '\r')
					continue;

				break;
			}

			return Hashing.getMD5Ascii(Strings.substringClamped(line, 0, lastChar + 1)) + Strings.substringClamped(line, lastChar + 1);
	}
}
