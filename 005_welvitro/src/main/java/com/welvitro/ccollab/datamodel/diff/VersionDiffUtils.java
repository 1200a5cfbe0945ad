package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.ContentUnavailableException;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for computing differences between {@link Version}s.
 * Do not instantiate this class directly. Use the static methods.
 */
public final class VersionDiffUtils {
    private static final Log LOG = LogFactory.getLog(VersionDiffUtils.class);

    private static final String CONTENT_UNAVAILABLE_MESSAGE = "That content is unavailable. It may have been archived by the administrator.";

    /**
     * Do not create directly.
     */
    private VersionDiffUtils() {
    }


    /**
     * Write a unified diff between the first and second versions.  Skip all unchanged lines except those
     * within <i>context</i> lines of a change.
     *
     * @param outbound where to write the differences.
     * @param previous the version to use for the "left" side of the comparison.
     * @param current  the version to use for the "right" side of the comparison.
     * @param context  the amount of context (unchanged lines around a change to write)
     * @throws IOException                  if the outbound writer breaks
     * @throws ContentUnavailableException  if one of the versions has content that is no longer available
     */
    public static void writeUnifiedDiff(Writer outbound, Version previous, Version current, int context) throws IOException, ContentUnavailableException {
        String[] prevLines;
        String prevFileName;
        // A missing side is written as an empty file named /dev/null, the unified-diff convention
        // for added or deleted files.
        if (previous == null) {
            prevLines = ArrayUtils.EMPTY_STRING_ARRAY;
            prevFileName = "/dev/null";
        } else {
            // Checked before opening the stream, so an archived version fails with a message
            // rather than an I/O error.
            if (!previous.isContentAvailable()) {
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            }
            prevLines = MultiEncodingReader.convertToLinesWithEndings(previous.getContentStream(), true);
            prevFileName = previous.getFilePath();
        }

        String[] curLines;
        String curFileName;
        if (current == null) {
            curLines = ArrayUtils.EMPTY_STRING_ARRAY;
            curFileName = "/dev/null";
        } else {
            if (!current.isContentAvailable()) {
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            }
            curLines = MultiEncodingReader.convertToLinesWithEndings(current.getContentStream(), true);
            curFileName = current.getFilePath();
        }

        // Raw lines with no whitespace or case options, and no caching.
        Diff[] diffs = DiffUtils.computeDifferences(prevLines, curLines);
        DiffUtils.writeUnifiedDiff(outbound, diffs, prevFileName, curFileName, prevLines, curLines, context);

    }

    /**
     * Compute a set of {@link com.welvitro.diffs.Diff} objects that would transform the first Version into
     * the second Version's text.
     * <p/>
     * The difference set is cached for each pair of Versions that are compared
     * to reduce overhead of repeated comparisons.
     *
     * @param previous         one of the file versions to be compared.
     * @param current          the other of the file versions to be compared.
     * @return the minimum set of Diffs describing the changes between previous and current.
     */
    public static Diff[] versionDiffs(Version previous, Version current) throws IOException {
        return versionDiffs(previous, current, null, false, false);
    }

    /**
     * @param previous             one file version to be compared.
     * @param current              the other file version to be compared. May be <code>null</code> if the
     *                             second version represents a deleted file-state.
     * @param ignoreCapitalization toggles ignoring capitalization when diffing
     * @param ignoreWhitespace     toggles ignoring whitespace when diffing
     * @return the minimum set of Diffs describing the changes between previous and current.
     */
    public static Diff[] versionDiffs(
            Version previous,
            Version current,
            Charset charset,
            boolean ignoreWhitespace,
            boolean ignoreCapitalization) throws IOException {
        // Short-circuits before the cache. This also keeps null versions and blank hashes out of
        // CacheableDiffs, whose key reads both content hashes.
        if (hasNoDifferences(previous, current)) {
            return DiffUtils.NO_DIFFS;
        }
        return VersionDiffCache.getInstance().getDifferences(previous, current, charset, ignoreWhitespace, ignoreCapitalization);
    }

    /**
     * Computes the differences between one version and each of several other versions at once,
     * using the diff cache.
     *
     * @param realVersion   version of the before version (reviewed version)
     * @param otherVersions all versions of the after version (other version)
     * @return a Map of ID for a version to the diff between both before and after versions.
     */
    public static Map<Integer, Diff[]> versionDiffs(Version realVersion, Iterable<Version> otherVersions) {
        return VersionDiffCache.getInstance().getDifferences(realVersion, otherVersions);
    }

    /**
     * <b>*Only call this to decide whether or NOT to call versionDiffs(
     * ).*</b> Does a basic (no diff involved) equality check to decide
     * if both versions have the exact same content.
     *
     * @param previous one of the file versions to be compared.
     * @param current  the other of the file versions to be compared.
     * @return a boolean to determine whether the versions are the same or not.
     */
    public static boolean hasNoDifferences(Version previous, Version current) {
        // Returns true whenever the two cannot be compared (a null side or a blank hash). A true
        // result therefore does not prove the contents are identical.
        if (previous == null || current == null) {
            return true;
        }

        String beforeMD5 = previous.getContentMD5();
        String afterMD5 = current.getContentMD5();
        if (StringUtils.isBlank(beforeMD5) || StringUtils.isBlank(afterMD5)) {
            return true; // may be a deleted version (content MD5 will be null)
        }

        // if content hashes are the same, there are no differences
        if (beforeMD5.equals(afterMD5)) {
            return true;
        }

        return false;
    }

    /**
     * Compute differences and return only the [fromIndex, toIndex) range. Note, that due to
     * differencing limitations, differences very close to the range boundaries may be extended. That
     * means the result is guaranteed to contain all the changes between fromIndex and toIndex, but may
     * sometimes contain a few changes before fromIndex and after toIndex too.
     */
    static Diff[] computePartialDifferencesNoCache(Version previous, Version current, Charset charset, int fromIndex, int toIndex, boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException {
        // The full diff is always computed; the range only trims the result.
        Diff[] allDiffs = computeDifferencesNoCache(previous, current, charset, ignoreWhitespace, ignoreCapitalization);
        if (allDiffs == null) {
            return DiffUtils.NO_DIFFS;
        }

        // Probe values for the searches below; only currStartIdx is compared.
        Diff beginning = new Diff(0 /* ignored */, 0, fromIndex, 0);
        Diff end = new Diff(0 /* ignored */, 0, toIndex, 0);

        // Requires allDiffs to be ordered by currStartIdx.
        int beginningIndex = Arrays.binarySearch(allDiffs, beginning, new Comparator<Diff>() {
            public int compare(Diff d1, Diff d2) {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });

        // For non-exact matches, binary search returns (-insertion index - 1)
        if (beginningIndex < 0) {
            // For example, -3 becomes 2: the first diff starting after fromIndex.
            beginningIndex = ~beginningIndex;
        }

        int endIndex = Arrays.binarySearch(allDiffs, end, new Comparator<Diff>() {
            public int compare(Diff d1, Diff d2) {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });

        if (endIndex < 0) {
            // An exact match at toIndex gives that diff's own index, and subarray's exclusive end
            // then leaves it out.
            endIndex = ~endIndex;
        }

        /**
         * If not exact match for fromIndex was found, we need to check if the
         * previous diff spans a range that contains fromIndex. In this case we need to
         * include the diff in results too.
         */
        if (beginningIndex > 0) {
            Diff prev = allDiffs[beginningIndex - 1];
            // Last current line covered is currStartIdx + currCount - 1. A diff starting at 8 with
            // count 3 covers 8..10, so it is kept for fromIndex 10 but not for fromIndex 11.
            if (prev.currCount + prev.currStartIdx - 1 >= fromIndex) {
                --beginningIndex;
            }
        }

        return (Diff[]) ArrayUtils.subarray(allDiffs, beginningIndex, endIndex);
    }


    /**
     * @param previous             one of the file versions to be compared.
     * @param current              the other of the file versions to be compared.
     * @param ignoreCapitalization toggles ignoring capitalization when diffing
     * @param ignoreWhitespace     toggles ignoring whitespace when diffing
     * @return the minimum set of Diffs describing the changes between previous and current,
     *         or <code>null</code> if the content of either version is unavailable.
     */
    static Diff[] computeDifferencesNoCache(
            Version previous,
            Version current,
            Charset charset,
            boolean ignoreWhitespace,
            boolean ignoreCapitalization) throws IOException {
        // Both versions must be non-null. When either side is unavailable this returns null, and
        // VersionDiffCache.getDifferences reports that as NO_DIFFS.
        boolean previousAvailable = previous.isContentAvailable();
        boolean currentAvailable = current.isContentAvailable();

        if (previousAvailable && currentAvailable) {
            // Both contents are available. Compute differences as usual
            String[] previousLines = previous.getContentAsLines(charset);
            String[] currentLines = current.getContentAsLines(charset);
            return computeDifferences(previousLines, currentLines, ignoreWhitespace, ignoreCapitalization);
        } else if (previousAvailable) {
            // Only previous version content is available. Currently we just log a warning
            LOG.warn("Current content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
        } else if (currentAvailable) {
            // Only current version content is available
            LOG.warn("Previous content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
        } else {
            LOG.warn("Current and Previous content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
        }
        return null;
    }


    /**
     * Compute the <b>minimum</b> set of <i>Diff</i>s that would transform the text of
     * previousLines into the text of currentLines.
     *
     * @param previousLines        must be the "already chopped into lines" replacement
     * @param currentLines         must be the "already chopped into lines" replacement
     * @param ignoreCapitalization toggles ignoring capitalization when diffing
     * @param ignoreWhitespace     toggles ignoring whitespace when diffing
     * @return the minimum set of Diffs describing the changes between the two texts.
     */
    public static Diff[] computeDifferences(String[] previousLines, String[] currentLines, boolean ignoreWhitespace, boolean ignoreCapitalization) {
        // The placeholder must be substituted before canonicalize, so the raw and canonical arrays
        // have matching lengths for postProcess.
        if (previousLines == null) {
            previousLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};
        }
        // replace whitespace and capitalization prior to calculating diffs
        Object[] canonicalPrevious = canonicalize(previousLines, ignoreWhitespace, ignoreCapitalization);

        if (currentLines == null) {
            currentLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};
        }
        // replace whitespace and capitalization prior to calculating diffs
        Object[] canonicalCurrent = canonicalize(currentLines, ignoreWhitespace, ignoreCapitalization);

        // Lines are compared only by their canonical hash values, not by text.
        Diff[] rawDiffs = DiffUtils.computeDifferences(canonicalPrevious, canonicalCurrent);
        // Adjusts rawDiffs in place; the same array is returned.
        postProcess(rawDiffs, previousLines, currentLines, canonicalPrevious, canonicalCurrent);
        return rawDiffs;
    }

    /**
     * Convert the array of lines (strings) to an array of hash-codes. Since we grab the hashcodes for comparisons
     * anyway, we just trade off a little temporary storage for speed, rather than checking the same strings again and again.
     *
     * @param lines                part of the content to canonicalize.
     * @param ignoreWhitespace     indicate whether to ignore whitespace when canonicalizing.
     * @param ignoreCapitalization indicate whether to ignore capitalization when canonicalizing.
     * @return an array of hashes representing lines, after removing whitespace and/or capitalization if
     *         ignored, so that they look more similar.
     */
    public static Object[] canonicalize(String[] lines, boolean ignoreWhitespace, boolean ignoreCapitalization) {
        // Same length as lines, so indices match the original content.
        Integer[] result = new Integer[lines.length];

        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            if (ignoreWhitespace) {
                // remove spaces, tabs, and CR/LF
                line = StringUtils.replaceChars(line, " \t\n\r", "");
            }
            if (ignoreCapitalization) {
                // toLowerCase without an argument follows the JVM default locale.
                line = line.toLowerCase();
            }
            result[k] = line.hashCode();
        }

        return result;
    }

    /**
     * When we use canonical processed representations of lines to make diffs,
     * we need to re-calculate a few values to reflect the true state. Because
     * diffing works on the canonical representation, it may assume two sides
     * differ when canonicalization makes them the same.
     *
     * @param rawDiffs      the work to be processed.
     * @param prev          the previous content.
     * @param curr          the current content.
     * @param canonicalPrev the canonical previous content.
     * @param canonicalCurr the canonical current content.
     */
    static void postProcess(Diff[] rawDiffs, String[] prev, String[] curr, Object[] canonicalPrev, Object[] canonicalCurr) {
        DiffRangeAdjuster dra = new DiffRangeAdjuster(prev, curr, canonicalPrev, canonicalCurr);
        dra.adjustDiffs(rawDiffs);
    }
}
