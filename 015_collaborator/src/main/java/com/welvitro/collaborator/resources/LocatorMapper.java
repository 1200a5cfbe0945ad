/*
 * Maps locations recorded against review versions of a file onto the file's current workspace
 * content. Each distinct version, identified by id and content MD5, is loaded through the content
 * manager and downloaded if it is not cached. It is then diffed against the local lines, and the
 * diff is cached. Line locators are translated through LineLocatorPromoter, and other locators
 * pass through unchanged. The cache is cleared whenever the file's modification stamp changes, and
 * versions that fail to load are not cached, so their locators keep their original positions.
 */
package com.welvitro.collaborator.resources;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersionLocatable;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.ccollab.datamodel.displaymodel.LineLocatorPromoter;
import com.welvitro.collaborator.ClientContentManager;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.NotAllowedToAccessVersionContentException;
import com.welvitro.diffs.Diff;
import com.welvitro.util.DeepObject;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class LocatorMapper {

	/**
	 * Keying by version id and MD5 lets every locatable from the same version share one diff.
	 */
	private static final Function<IVersionLocatable, VersionSpec> LOCATABLE_TO_VERSION = new Function<IVersionLocatable, VersionSpec>() {
		public VersionSpec apply(IVersionLocatable locatable) {
			return new VersionSpec(locatable.getOriginVersionId(), locatable.getOriginVersionContentMD5());
		}
	};
	
	/**
	 * These are progress weights. For example, two uncached versions give 10 + 2 × (30 + 10 + 5) =
	 * 100 units, while two cached versions give 10 + 2 × 15 = 40.
	 */
	private static final int WORK_LOAD_FROM_DISK = 10;
	private static final int WORK_DOWNLOAD_FROM_SERVER = 30;
	private static final int WORK_DIFF = 5;
	
	private final IFile file;
	private final int reviewId;
	
	/**
	 * Cached diffs are valid only for the content seen at fileModificationStamp, and
	 * fileContentLength is the local line count they were computed against.
	 */
	private final Map<VersionSpec, DiffResult> diffCache = Maps.newHashMap();
	private long fileModificationStamp;
	private int fileContentLength;
	
	public LocatorMapper(IFile file, int reviewId) {
		this.file = file;
		this.reviewId = reviewId;
	}
	
	public IFile getFile() {
		return file;
	}
	
	public int getReviewId() {
		return reviewId;
	}
	
	/**
	 * A version that could not be loaded or diffed counts as different. Otherwise the result is
	 * true only when the diff is non-empty.
	 */
	public boolean isDifferentFromVersion(int versionId, String versionMd5, IProgressMonitor monitor) {
		VersionSpec version = new VersionSpec(versionId, versionMd5);
		cacheVersionDiffs(Collections.singleton(version), monitor);
		DiffResult diffResult = diffCache.get(version);
		if (diffResult == null) {
			return true;
		}
		return diffResult.diffs.length > 0;
	}

	/**
	 * When no locator is line based, the method returns before any content is read or diffed.
	 */
	public <L extends IVersionLocatable> Map<L, ILocator> promoteToFile(Collection<L> locatables, IProgressMonitor monitor) {
		Map<L, ILocator> promotedLocatables = Maps.newHashMapWithExpectedSize(locatables.size());
		List<L> lineLocatables = Lists.newArrayListWithExpectedSize(locatables.size());
		
		for (L locatable : locatables) {
			ILocator originLocator = locatable.getOriginLocator();
			if (originLocator instanceof LineLocator) {
				lineLocatables.add(locatable);
			} else {
				promotedLocatables.put(locatable, originLocator);
			}
		}
		if (lineLocatables.isEmpty()) {
			return promotedLocatables;
		}
		
		// The set removes duplicate versions, so each version is diffed at most once per call.
		Set<VersionSpec> versions = Sets.newHashSet(Iterables.transform(lineLocatables, LOCATABLE_TO_VERSION));
		
		cacheVersionDiffs(versions, monitor);
		promotedLocatables.putAll(promoteLineLocatorsCached(lineLocatables));
		return promotedLocatables;
	}

	private void cacheVersionDiffs(Set<VersionSpec> versions, IProgressMonitor monitor) {
		
		// The stamp check runs first, so a file edited since the last call has all its diffs
		// recomputed.
		if (file.getModificationStamp() != fileModificationStamp) {
			diffCache.clear();
		}
		Set<VersionSpec> versionsToDiff = Sets.difference(versions, diffCache.keySet());
		// Returns early when every requested version is already cached, without starting the
		// monitor.
		if (versionsToDiff.isEmpty()) {
			return;
		}
		
		int totalWork = 0;
		
		totalWork += WORK_LOAD_FROM_DISK;
		
		for (VersionSpec versionSpec : versionsToDiff) {
			if (!Collaborator.getContentManager().isCached(versionSpec.md5)) {
				totalWork += WORK_DOWNLOAD_FROM_SERVER;
			}
			totalWork += WORK_LOAD_FROM_DISK;
			totalWork += WORK_DIFF;
		}
		
		monitor.beginTask("Promoting locations to local version of " + file.getFullPath(), totalWork);
		monitor.subTask("Reading local content");

		String[] localContent = null;
		String charset = null;
		BufferedReader reader = null;
		try {
			charset = file.getCharset();
			reader = new BufferedReader(new InputStreamReader(file.getContents(), charset));
			localContent = Strings.breakIntoLinesForDiff(reader);
		} catch (IOException ex) {
			Collaborator.log("Error reading content of file '" + file.getFullPath() + "'", ex);
			// If the local content cannot be read, the method returns without caching or updating
			// the stamp, and callers fall back to origin locators.
			return;
		} catch (CoreException ex) {
			Collaborator.log("Error promoting locations for file '" + file.getFullPath() + "'", ex);
			return;
		} finally {
			IOUtils.closeQuietly(reader);
			reader = null;
		}
		
		// The stamp and line count are recorded only after the local content was read
		// successfully.
		this.fileModificationStamp = file.getModificationStamp();
		this.fileContentLength = localContent.length;
		monitor.worked(WORK_LOAD_FROM_DISK);
		
		for (VersionSpec version : versionsToDiff) {
			String[] versionContent = null;
			try {
				boolean contentCached = Collaborator.getContentManager().isCached(version.md5);
				
				if (!contentCached) {
					monitor.subTask("Downloading version from server");
				}
				// Cached content gets a NullProgressMonitor, because the download units were
				// reserved only for uncached versions.
				ClientContentManager.IContentAccessor versionContentAccessor = Collaborator.getContentManager().getContent(
						reviewId, version.id, version.md5, 
						contentCached ? new NullProgressMonitor() : new SubProgressMonitor(monitor, WORK_DOWNLOAD_FROM_SERVER));
				
				monitor.subTask("Reading version content");
				reader = new BufferedReader(new InputStreamReader(versionContentAccessor.getContent(), charset));
				versionContent = Strings.breakIntoLinesForDiff(reader);
				monitor.worked(WORK_LOAD_FROM_DISK);
			} catch (CollabClientServerConnectivityException ex) {
				Collaborator.log("Error connecting to server to download content", ex);
				// A version that fails here is skipped and left uncached, so a later call retries
				// it.
				continue;
			} catch (IOException ex) {
				Collaborator.log("Error reading version content (" + version.id + ", " + version.md5 + ")", ex);
				continue;
			} catch (NotAllowedToAccessVersionContentException ex) {
				Collaborator.log("Not allowed to access version " + version.id, ex);
				continue;
			} finally {
				IOUtils.closeQuietly(reader);
				reader = null;
			}

			monitor.subTask("Comparing local content with version content");
			// The version content is the old side of the diff and the local content is the new
			// side.
			Diff[] diffs = VersionDiffUtils.computeDifferences(versionContent, localContent, false, false);
			diffCache.put(version, new DiffResult(diffs, versionContent.length));
			// Only the line count of the version content is kept, so the lines are released before
			// the next version is loaded.
			versionContent = null;
			monitor.worked(WORK_DIFF);
		}
		monitor.done();
	}

	/**
	 * cacheVersionDiffs must have run first. Every locatable passed in must carry a LineLocator,
	 * because of the cast below.
	 */
	private <L extends IVersionLocatable> Map<L, ILocator> promoteLineLocatorsCached(
			Collection<L> locatables) {
		Map<L, ILocator> promotedLocatables = Maps.newHashMapWithExpectedSize(locatables.size());
		for (L locatable : locatables) {
			VersionSpec versionSpec = new VersionSpec(locatable.getOriginVersionId(), locatable.getOriginVersionContentMD5());
			DiffResult diffResult = diffCache.get(versionSpec);
			LineLocator originLocator = (LineLocator) locatable.getOriginLocator();
			ILocator promotedLocator;
			// When no diff is cached for the version, the origin locator is used as is.
			if (diffResult == null) {
				promotedLocator = originLocator;
			} else {
				// Mapping uses the diffs together with both line counts, version and local, to
				// place the origin line in the current file.
				promotedLocator = 
						LineLocatorPromoter.mapLocator(originLocator, diffResult.diffs, diffResult.versionContentLength, fileContentLength);
			}
			promotedLocatables.put(locatable, promotedLocator);
		}
		return promotedLocatables;
	}

	/**
	 * Identifies a version by id and content MD5. It serves as the diff cache key, so two
	 * instances for the same version must compare equal.
	 */
	private static class VersionSpec extends DeepObject {
		public final int id;
		public final String md5;
		public VersionSpec(int id, String md5) {
			this.id = id;
			this.md5 = md5;
		}
	}
	
	/**
	 * Pairs the diffs of one version with that version's line count, which promotion needs
	 * alongside the local line count.
	 */
	private static class DiffResult extends DeepObject {
		public final Diff[] diffs;
		public final int versionContentLength;
		
		public DiffResult(Diff[] diffs, int versionContentLength) {
			this.diffs = diffs;
			this.versionContentLength = versionContentLength;
		}
	}
	
	
}
