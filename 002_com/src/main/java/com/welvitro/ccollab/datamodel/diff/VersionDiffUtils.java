package com.welvitro.ccollab.datamodel.diff;

import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.welvitro.ccollab.datamodel.ContentUnavailableException;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.util.CompareUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"UtilityClass"})
public final class VersionDiffUtils {
	private static final Log LOG = LogFactory.getLog(VersionDiffUtils.class);
	
	private static final String CONTENT_UNAVAILABLE_MESSAGE = "That content is unavailable. It may have been archived by the administrator.";

	private VersionDiffUtils() {
	}

	/**
	 * Write the unified diff between <code>previous</code> and <code>current</code> to the writer.
	 * A null version is treated as an empty file named "/dev/null".
	 * 
	 * @param outbound
	 *          Writer that receives the diff.
	 * @param previous
	 *          Version before the change, or null.
	 * @param current
	 *          Version after the change, or null.
	 * @param context
	 *          Number of context lines around each change.
	 * @throws com.welvitro.ccollab.datamodel.ContentUnavailableException
	 *          if the content of a given version is unavailable.
	 */
	public static void writeUnifiedDiff(Writer outbound, Version previous, Version current, int context)
																	throws IOException, ContentUnavailableException {
		String[] prevLines;
		String prevFileName;

		// A missing side becomes an empty file named /dev/null, the unified-diff convention for
		// added or deleted files.
		if (previous == null) {
			prevLines = ArrayUtils.EMPTY_STRING_ARRAY;
			prevFileName = "/dev/null";
		} else if (!previous.isContentAvailable()) {
			throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
		} else {
			prevLines = MultiEncodingReader.convertToLinesWithEndings(previous.getContentStream(), true);
			prevFileName = previous.getFilePath();
		}

		String[] curLines;
		String curFileName;

		if (current == null) {
			curLines = ArrayUtils.EMPTY_STRING_ARRAY;
			curFileName = "/dev/null";

		} else if (!current.isContentAvailable()) {
			throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
		} else {
			curLines = MultiEncodingReader.convertToLinesWithEndings(current.getContentStream(), true);
			curFileName = current.getFilePath();
		}

		// Plain line comparison, with no cache and no whitespace, case or charset options.
		Diff[] diffs = DiffUtils.computeDifferences(prevLines, curLines);
	
		DiffUtils.writeUnifiedDiff(outbound, diffs, 
				prevFileName, curFileName, prevLines, curLines,context);
	}

	/**
	 * Compute the linear differences between the 'before' and the 'after' file versions. When possible, this value is
	 * obtained from a cache.
	 * 
	 * @param previous
	 *          Version object from which the revision data is pulled. This must refer to the file as it was before the
	 *          change.
	 * @param current
	 *          Version object from which the revision data is pulled. This must refer to the file as it was after the
	 *          change.
	 * @return
	 * @throws java.io.IOException
	 */
	public static Diff[] versionDiffs(Version previous, Version current) throws IOException {
		return versionDiffs(previous, current, null, false, false);
	}

	public static Diff[] versionDiffs(Version previous, Version current, Charset charset, boolean ignoreWhitespace, 
			boolean ignoreCapitalization) throws IOException {
		// Identical or unknown hashes return before touching the cache, so such pairs never create
		// cache entries.
		if (hasNoDifferences(previous, current)) {
			return DiffUtils.NO_DIFFS;
		}
        return VersionDiffCache.getInstance().getDifferences(previous, current, charset, ignoreWhitespace, ignoreCapitalization);
    }

	/**
	 * Batch access to diffs between a single 'previous' version and one or more subsequent versions.
	 * @param realVersion
	 * @param otherVersions
	 * @return
	 */
	public static Map<Integer, Diff[]> versionDiffs(Version realVersion,
			Iterable<Version> otherVersions) {
		return VersionDiffCache.getInstance().getDifferences(realVersion, otherVersions);
	}

	/**
	 * Return true if there are no differences between the previous and the current version. This method compares the
	 * MD5 hash values of the content of both versions, and shouldn't be used to assuming sameness of the two versions.
	 * 
	 * @param previous
	 *          Version object from which the revision data is pulled. This must refer to the file as it was before the
	 *          change.
	 * @param current
	 *          Version object from which the revision data is pulled. This must refer to the file as it was after the
	 *          change.
	 * @return True if there are no differences, otherwise False.
	 */
	public static boolean hasNoDifferences(Version previous, Version current) {
		// Unknown is reported as "no differences", never as "changed".
		if (previous == null || current == null) {
			// Without both versions there is nothing to compare.
			return true;
		}
		String beforeMD5 = previous.getContentMD5();
		String afterMD5 = current.getContentMD5();
		
		if (StringUtils.isBlank(beforeMD5) || StringUtils.isBlank(afterMD5)) {
			// can't tell
			return true;
		}
		if (beforeMD5.equals(afterMD5)) {
			return true;
		}
		return false;
	}

	static Diff[] computePartialDifferencesNoCache(Version previous, Version current, Charset charset,
	                                               int fromIndex, int toIndex, boolean ignoreWhitespace,
	                                               boolean ignoreCapitalization) throws IOException {
		Diff[] allDiffs = computeDifferencesNoCache(previous, current, charset, ignoreWhitespace, ignoreCapitalization);
		if (allDiffs == null) {
			return null;
		}
		// Search probes. Only currStartIdx, taken from fromIndex and toIndex, matters to the
		// comparator below.
		Diff beginning = new Diff(0, 0, fromIndex, 0);
		Diff end = new Diff(0, 0, toIndex, 0);
		// Requires allDiffs sorted ascending by currStartIdx.
		int beginningIndex = Arrays.binarySearch(allDiffs, beginning, new Comparator<Diff>() {
			public int compare(Diff d1, Diff d2) {
				return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
			}
		});
		if (beginningIndex < 0) {
			// x ^ ~0 equals -x - 1, which turns binarySearch's negative result into the insertion
			// point. For example, -3 becomes 2.
			beginningIndex = beginningIndex ^ ~0;
		}

		int endIndex = Arrays.binarySearch(allDiffs, end, new Comparator<Diff>() {
			public int compare(Diff d1, Diff d2) {
				return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
			}
		});
		if (endIndex < 0) {
			endIndex = endIndex ^ ~0;
		}

		// Pulls in a diff that starts before fromIndex but reaches into the range. For example,
		// start 5 with count 3 covers lines 5 to 7, and with fromIndex 6, 3 + 5 - 1 = 7 >= 6, so
		// it is included.
		if (beginningIndex > 0) {
			Diff prev = allDiffs[beginningIndex - 1];
			if (prev.currCount + prev.currStartIdx - 1 >= fromIndex) {
				beginningIndex--;
			}
		}

		// The end is exclusive, so a diff starting exactly at toIndex is left out.
		return ArrayUtils.subarray(allDiffs, beginningIndex, endIndex);
	}

	static Diff[] computeDifferencesNoCache(Version previous, Version current, Charset charset, boolean ignoreWhitespace,
                                            boolean ignoreCapitalization) throws IOException {
		boolean previousAvailable = previous.isContentAvailable();
		boolean currentAvailable = current.isContentAvailable();
		// Returns null unless both sides are available. It only logs the case with both hashes.
		if (previousAvailable && currentAvailable) {
			String[] previousLines = previous.getContentAsLines(charset);
			String[] currentLines = current.getContentAsLines(charset);
			return computeDifferences(previousLines, currentLines, ignoreWhitespace, ignoreCapitalization);
		} else {
			if (previousAvailable) {
				LOG.warn("Current content unavailable for computing differences. Previous: " + previous.getContentMD5()
								 + "  Current: " + current.getContentMD5());
			} else if (currentAvailable) {
				LOG.warn("Previous content unavailable for computing differences. Previous: " + previous.getContentMD5()
								 + "  Current: " + current.getContentMD5());
			} else {
				LOG.warn("Current and Previous content unavailable for computing differences. Previous: " + previous.getContentMD5()
								 + "  Current: " + current.getContentMD5());
			}
			return null;
		}
	}

	public static Diff[] computeDifferences(String[] previousLines, String[] currentLines, boolean ignoreWhitespace,
                                            boolean ignoreCapitalization) {
		// A missing side is diffed as this two-line notice, so the reader sees why the content is
		// absent.
		if (previousLines == null) {
			previousLines = new String[] { 
			        "Content unavailable.", 
			        "Administrator may have archived this content to save space." };
		}
		
		// Lines are compared by hash. Two different lines with the same hash count as equal here.
		// postProcess receives both the original lines and the hashes.
		int[] canonicalPrevious = canonicalize(previousLines, ignoreWhitespace, ignoreCapitalization);

		if (currentLines == null) {
			currentLines = new String[] { 
			        "Content unavailable.", 
			        "Administrator may have archived this content to save space." };
		}
		int[] canonicalCurrent = canonicalize(currentLines, ignoreWhitespace, ignoreCapitalization);

		final Diff[] rawDiffs = DiffUtils.computeDifferences(Ints.asList(canonicalPrevious), Ints.asList(canonicalCurrent));
		postProcess(rawDiffs, previousLines, currentLines, canonicalPrevious, canonicalCurrent);
		return rawDiffs;
	}

	public static int[] canonicalize(String[] lines, boolean ignoreWhitespace, boolean ignoreCapitalization) {
		return canonicalize(Lists.newArrayList(lines), ignoreWhitespace, ignoreCapitalization);
	}
	
	public static int[] canonicalize(List<String> lines, boolean ignoreWhitespace, boolean ignoreCapitalization) {
		int[] result = new int[lines.size()];
		for (int k = 0; k < lines.size(); k++) {
			String line = lines.get(k);
			if (ignoreWhitespace) {
				// Removes only spaces, tabs, CR and LF. Other whitespace characters still count.
				line = StringUtils.replaceChars(line, " \t\n\r", "");
			}
			if (ignoreCapitalization) {
				// toLowerCase() uses the default locale.
				line = line.toLowerCase();
			}
			result[k] = line.hashCode();
		}
		return result;
	}

	static void postProcess(Diff[] rawDiffs, String[] prev, String[] curr, int[] canonicalPrev, int[] canonicalCurr) {
		DiffRangeAdjuster<Integer> adjuster = new DiffRangeAdjuster<Integer>(
		        Lists.newArrayList(prev),
		        Lists.newArrayList(curr),
		        Ints.asList(canonicalPrev),
		        Ints.asList(canonicalCurr));
		adjuster.adjustDiffs(rawDiffs);
	}
}
