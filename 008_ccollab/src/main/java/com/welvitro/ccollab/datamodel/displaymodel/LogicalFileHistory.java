/*
 * Holds one file's versions within a logical changelist as a list ordered newest first, with the
 * base at the end. For a file that had no earlier version, a NULL_BASE_VERSION sentinel follows
 * the base. fromVersionList builds it from the reviewed versions plus their predecessors and
 * remembers which ones were reviewed. Navigation, iteration and change-type logic all work on list
 * positions, so index 0 is the current version and each step toward the end goes one version back.
 * getPrevious and the iterators never hand out the sentinel.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.datamodel.FileMetrics;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collections.IterableIterator;
import com.welvitro.diffs.Diff;
import com.welvitro.util.commons.CollectionUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Represents the history of a file in a changelist.
 */
@NotThreadSafe
public class LogicalFileHistory {
	/**
	 * Callers get a copy when line counts cannot be worked out, so changing the returned array
	 * does not alter this shared value.
	 */
	private static final int UNKNOWN_METRICS[] = {-1, -1, -1};

	private final LogicalChangelist changelist;
	/**
	 * Maintained in reverse order of reference by previous version.
	 * (i.e. Originally added is at end, most recent at beginning)
	 */
	private final ArrayList<LogicalVersion> logicalVersions = new ArrayList<LogicalVersion>();
	/**
	 * Holds the LogicalVersions made from the versions passed to fromVersionList. Predecessors
	 * added only to reach a base are absent, and LogicalVersion.isBaseVersion reports exactly
	 * that.
	 */
	private final HashSet<LogicalVersion> reviewedVersions = new HashSet<LogicalVersion>();
	/**
	 * The factory sets this when a later upload of the same local atomic changelist left the file
	 * out. It makes every change type other than uploaded read as reverted.
	 */
	private final boolean reverted;

	private LogicalFileHistory(LogicalChangelist changelist, boolean reverted) {
		this.changelist = changelist;
		this.reverted = reverted;
	}

	/**
	 * Would throw IndexOutOfBoundsException on an empty list, but fromVersionList always adds at
	 * least one version.
	 */
	public LogicalVersion getCurrent() {
		return logicalVersions.get(0);
	}

	/**
	 * May be NULL_BASE_VERSION for a file with no earlier version.
	 */
	public LogicalVersion getBase() {
		return logicalVersions.get(logicalVersions.size() - 1);
	}

	/**
	 * Moves one step older. Returns null at the end of the list or when the older entry is the
	 * sentinel. indexOf relies on LogicalVersion identity, so the object must come from this
	 * history.
	 */
	public LogicalVersion getPrevious(LogicalVersion version) {
		if (version == null) {
			throw new IllegalArgumentException("version may not be null.");
		}

		int index = logicalVersions.indexOf(version);
		if (index == -1) {
			throw new NoSuchElementException("The provided version is not in this history.");
		}
		int next = index + 1;
		if (next == logicalVersions.size()) {
			return null;
		}

		LogicalVersion result = logicalVersions.get(next);
		if (result == LogicalVersion.NULL_BASE_VERSION) {
			return null;
		}
		return result;
	}

	/**
	 * Moves one step newer, toward index 0; the current version has no next.
	 */
	public LogicalVersion getNext(LogicalVersion version) {
		if (version == null) {
			throw new IllegalArgumentException("version may not be null.");
		}
		int index = logicalVersions.indexOf(version);
		if (index == -1) {
			throw new NoSuchElementException("The provided version is not in this history.");
		}
		if (index == 0) {
			return null;
		}

		return logicalVersions.get(index - 1);
	}

	public boolean isReviewedVersion(LogicalVersion version) {
		return reviewedVersions.contains(version);
	}

	public LogicalChangelist getChangelist() {
		return changelist;
	}

	public String getFilePath() {
		return getCurrent().getFilePath();
	}

	public String getScmVersion() {
		return getCurrent().getScmVersion();
	}

	public String getFormattedScmVersion() {
		return getCurrent().getFormattedScmVersion();
	}

	/**
	 * Rules are tried in order. First an uploaded real type, then the reverted flag. Next a new
	 * file, which reads as added, or as reverted when its real type is deleted or reverted. Then
	 * deleted, then any branched or integrated type met between the given version and the base.
	 * After that the current version is compared with the base: an added version right after the
	 * base gives added, a differing MD5 gives modified, and an equal MD5 gives reverted if any
	 * version on the way back differs from the base, else uploaded.
	 */
	public Character getChangeType(LogicalVersion version) {
		if (logicalVersions.contains(version) == false) {
			throw new NoSuchElementException("The logical version provided is not a part of this history.");
		}

		Character realChangeType = version.getRealChangeType();
		if (realChangeType.equals(Version.TYPE_UPLOADED)) {
			return Version.TYPE_UPLOADED;
		}

		if (reverted) {
			return Version.TYPE_REVERTED;
		}

		LogicalVersion base = getBase();
		if (base == LogicalVersion.NULL_BASE_VERSION) {
			if (realChangeType.equals(Version.TYPE_DELETED) == false && realChangeType.equals(Version.TYPE_REVERTED) == false) {
				return Version.TYPE_ADDED;
			} else {
				return Version.TYPE_REVERTED;
			}
		} else {
			if (realChangeType.equals(Version.TYPE_DELETED)) {
				return Version.TYPE_DELETED;
			}

			// Walks from the given version back to the base, skipping the sentinel, and returns
			// the first branched or integrated type it meets.
			for (LogicalVersion lv : reverseOrder(version)) {
				Character lvct = lv.getRealChangeType();
				if (lvct.equals(Version.TYPE_BRANCHED) || lvct.equals(Version.TYPE_INTEGRATED)) {
					return lvct;
				}
			}
		}

		assert !getCurrent().equals(base);
		// A history of one version has no change to show.
		if (getCurrent().equals(base)) {
			return Version.TYPE_UNKNOWN;
		}

		LogicalVersion next = getNext(base);
		if (next != null) {
			if (Version.TYPE_ADDED.equals(next.getRealChangeType())) {
				return Version.TYPE_ADDED;
			}
		}

		// Compares the current version, not the one passed in, with the base. Contents A, B, A
		// from base to current give reverted; A, A give uploaded.
		if (getCurrent().getContentMD5().equals(base.getContentMD5()) == false) {
			return Version.TYPE_MODIFIED;
		} else {
			for (LogicalVersion lv : reverseOrder(version)) {
				if (lv.getContentMD5().equals(base.getContentMD5()) == false) {
					return Version.TYPE_REVERTED;
				}
			}

			return Version.TYPE_UPLOADED;
		}
	}

	public int[] getMetrics() {
		int[] result = null;
		LogicalVersion current = getCurrent();
		LogicalVersion base = getBase();

		try {
			if (base != LogicalVersion.NULL_BASE_VERSION) {
				if (current.isContentAvailable() && base.isContentAvailable()) {
					Diff[] versionDiffs = VersionDiffUtils.versionDiffs(base.getRealVersion(), current.getRealVersion());
					result = FileMetrics.getVersionChangeMetrics(versionDiffs);
				} else {
					result = UNKNOWN_METRICS.clone();
				}
			} else {
				IFileMetrics metrics = current.getRealVersion().getMetrics();
				int lines = metrics == null ? 0 : metrics.getLines();
				result = new int[]{lines, 0, 0};
			}
		} catch (IOException ioe) {
			result = UNKNOWN_METRICS.clone();
		}

		return result;
	}

	/**
	 * Appends versions newest first and marks the new LogicalVersions that wrap reviewed versions.
	 * It runs once, before the sentinel is appended.
	 */
	private void addVersionsAsLogicalVersions(Collection<IVersion> versions, Set<IVersion> reviewedVersions) {
		ArrayList<IVersion> orderedVersions = new ArrayList<IVersion>(versions);
		// The comparator puts a version after its predecessor and otherwise orders by date, and
		// reversing it yields newest first. For example, v3 following v2 and v2 following v1
		// become [v3, v2, v1].
		Collections.sort(orderedVersions, ComparatorUtils.reversedComparator(getComparatorByPrevious()));
		for (IVersion version : orderedVersions) {
			LogicalVersion lv = LogicalVersion.fromVersion(this, version);
			logicalVersions.add(lv);
			if (reviewedVersions.contains(version)) {
				this.reviewedVersions.add(lv);
			}
		}
	}

	private static Comparator<IVersion> getComparatorByPrevious() {
		return BY_PREVIOUS_COMPARATOR;
	}

	private static final Comparator<IVersion> BY_PREVIOUS_COMPARATOR = new Comparator<IVersion>() {
		@Override
		public int compare(IVersion x, IVersion y) {
			// Only direct predecessor links are checked, so versions that are not linked to each
			// other fall back to date order.
			if (ObjectUtils.equals(x.getPreviousVersion(), y)) {
				return 1;
			} else if (ObjectUtils.equals(y.getPreviousVersion(), x)) {
				return -1;
			}

			return Version.getComparatorByDate().compare(x, y);
		}
	};

	private void addNullBase() {
		logicalVersions.add(LogicalVersion.NULL_BASE_VERSION);
	}

	/**
	 * Expects a non-empty list whose first element is the oldest. Each version's predecessor is
	 * added so the history reaches a base before the first reviewed change, and these predecessors
	 * are not marked reviewed. Reviewed v2 and v3, with v2 following v1, give [v3, v2, v1] with v1
	 * as base. If v2 had no predecessor, the result is [v3, v2, NULL_BASE_VERSION].
	 */
	static LogicalFileHistory fromVersionList(LogicalChangelist changelist, List<IVersion> versions, boolean reverted) {
		LogicalFileHistory result = new LogicalFileHistory(changelist, reverted);
		HashSet<IVersion> reviewedVersions = new HashSet<IVersion>(versions);
		HashSet<IVersion> previousVersions = new HashSet<IVersion>();
		for (IVersion version : versions) {
			IVersion previous = version.getPreviousVersion();
			if (previous != null) {
				previousVersions.add(previous);
			}
		}

		result.addVersionsAsLogicalVersions(CollectionUtils.union(reviewedVersions, previousVersions), reviewedVersions);

		// An oldest version with no predecessor means the file is new here, so the sentinel stands
		// in as the base.
		if (versions.get(0).getPreviousVersion() == null) {
			result.addNullBase();
		}

		return result;
	}

	/**
	 * A version with nothing before it, including one just after the sentinel, counts as changed.
	 * Otherwise MD5 values are compared, and two nulls count as equal.
	 */
	public boolean isChangedFromPrevious(LogicalVersion current) {
		// compare the content with the previous version, if there is one
		LogicalVersion previous = getPrevious(current);
		if (previous == null) {
			return true;
		}
		String prevMd5 = previous.getContentMD5();
		String currMd5 = current.getContentMD5();

		return !ObjectUtils.equals(prevMd5, currMd5);
	}

	public boolean isRemoteUrl() {
		return getCurrent().isRemoteUrl();
	}

	public boolean isImage() {
		return getCurrent().isImage();
	}

	public boolean isBinary() {
		return getCurrent().isBinary();
	}

	/**
	 * A given LogicalVersion is created for a <em>particular</em> LogicalFileHistory.
	 * This method will find a LogicalVersion in <em>this</em> history which has
	 * the same version id as the provided version. This version <em>may not be</em>
	 * the exact same object.
	 */
	public LogicalVersion getEquivalentLogicalVersion(LogicalVersion logicalVersion) {
		// Only versions of the same file path can match; the search then compares ids rather than
		// object identity.
		if (StringUtils.equals(logicalVersion.getFilePath(), getFilePath()) == false) {
			throw new IllegalArgumentException("The provided LogicalVersion is for a different file.");
		}

		Integer otherId = logicalVersion.getId();
		for (LogicalVersion possibleResult : logicalVersions) {
			if (ObjectUtils.equals(otherId, possibleResult.getId())) {
				return possibleResult;
			}
		}

		// TODO: Fall back to MD5 content?
		return null;
	}

	/**
	 * Searches from the current version back to the base, matching on equality of the wrapped
	 * IVersion, and returns null when none matches.
	 */
	public LogicalVersion getLogicalVersion(IVersion version) {
		for (LogicalVersion v : reverseOrder(getCurrent())) {
			if (v.getRealVersion().equals(version)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Returns the wrapped versions oldest first, starting after the sentinel when there is one.
	 */
	public List<IVersion> getRealVersions() {
		ArrayList<IVersion> result = new ArrayList<IVersion>(logicalVersions.size());
		for (LogicalVersion lv : forwardOrder(getBase())) {
			result.add(lv.getRealVersion());
		}
		return result;
	}

	/**
	 * Iterates from start toward the current version; a sentinel start begins with the version
	 * after it.
	 */
	public Iterable<LogicalVersion> forwardOrder(LogicalVersion start) {
		return new IterableIterator<LogicalVersion>(new HistoryIterator(start, true));
	}

	/**
	 * Iterates from start back to the base; a sentinel start yields nothing.
	 */
	public Iterable<LogicalVersion> reverseOrder(LogicalVersion start) {
		return new IterableIterator<LogicalVersion>(new HistoryIterator(start, false));
	}

	@Override
	public String toString() {
		return getFilePath() + ": " + logicalVersions.size() + " versions";
	}

	/**
	 * Orders histories by applying the given version comparator to their current versions.
	 */
	public static Comparator<? super LogicalFileHistory> comparator(Comparator<IVersion> versionComparator) {
		return new VersionComparatorDecorator(versionComparator);
	}

	private static class VersionComparatorDecorator implements Comparator<LogicalFileHistory> {
		private final Comparator<IVersion> comparator;

		private VersionComparatorDecorator(Comparator<IVersion> comparator) {
			this.comparator = comparator;
		}

		@Override
		public int compare(LogicalFileHistory lfh1, LogicalFileHistory lfh2) {
			return comparator.compare(lfh1.getCurrent().getRealVersion(), lfh2.getCurrent().getRealVersion());
		}
	}

	/**
	 * Walks the list lazily through getNext or getPrevious, so each step reads the list as it is
	 * at that moment.
	 */
	private class HistoryIterator implements Iterator<LogicalVersion> {
		private final boolean forward;
		private LogicalVersion nextlv;

		private HistoryIterator(LogicalVersion start, boolean forward) {
			this.forward = forward;
			if (start == LogicalVersion.NULL_BASE_VERSION) {
				if (forward) {
					nextlv = getNext(start); // step beyond the null
				} else {
					nextlv = null;
				}
			} else {
				nextlv = start;
			}
		}

		@Override
		public boolean hasNext() {
			return nextlv != null;
		}

		@Override
		public LogicalVersion next() {
			if (nextlv == null) {
				throw new NoSuchElementException();
			}

			LogicalVersion result = nextlv;
			prepareNext();
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("LogicalVersions may not be removed from a LogicalFileHistory");
		}

		private void prepareNext() {
			if (nextlv == null) {
				return;
			}

			if (forward) {
				nextlv = getNext(nextlv);
			} else {
				nextlv = getPrevious(nextlv);
			}
			// getPrevious already hides the sentinel; this check keeps either direction from ever
			// returning it.
			if (nextlv == LogicalVersion.NULL_BASE_VERSION) {
				nextlv = null;
			}
		}
	}
}
