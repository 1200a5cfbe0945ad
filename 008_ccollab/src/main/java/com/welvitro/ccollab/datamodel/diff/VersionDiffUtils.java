/*
 * Static helpers that turn two IVersion objects into Diff arrays or a unified diff. versionDiffs
 * is the cached entry point: hasNoDifferences short-circuits null versions and blank or equal
 * MD5s, and every other pair goes to VersionDiffCache. That cache's entries are filled by
 * computeDifferencesNoCache, which reads both versions' lines and reduces each line to a hash code
 * with optional whitespace and case folding. It then diffs the hashes and adjusts the ranges
 * against the original text. writeUnifiedDiff bypasses the cache.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.ccollab.datamodel.ContentUnavailableException;
import com.welvitro.ccollab.datamodel.api.IVersion;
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

import org.apache.commons.lang.StringUtils;

public final class VersionDiffUtils
{
    private static final String CONTENT_UNAVAILABLE_MESSAGE = "That content is unavailable. It may have been archived by the administrator.";

    private VersionDiffUtils()
    {
    }

    /**
     * A null side stands for an absent file and is written as an empty file named /dev/null, so an
     * added or deleted file becomes an all-insert or all-delete diff. A present side without
     * available content throws ContentUnavailableException before anything is read. Lines are
     * compared as read, with no options and no cache.
     */
    public static void writeUnifiedDiff(Writer outbound, IVersion previous, IVersion current, int context) throws IOException, ContentUnavailableException
    {
        final String prevFileName;
        final String[] prevLines;
        final String curFileName;
        final String[] curLines;

        if (previous == null)
        {
            prevLines = ArrayUtils.EMPTY_STRING_ARRAY;
            prevFileName = "/dev/null";
        }
        else
        {
            if (!previous.isContentAvailable())
            {
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            }
            prevLines = MultiEncodingReader.convertToLinesWithEndings(previous.getContentStream(), true);
            prevFileName = previous.getFilePath();
        }

        if (current == null)
        {
            curLines = ArrayUtils.EMPTY_STRING_ARRAY;
            curFileName = "/dev/null";
        }
        else
        {
            if (!current.isContentAvailable())
            {
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            }
            curLines = MultiEncodingReader.convertToLinesWithEndings(current.getContentStream(), true);
            curFileName = current.getFilePath();
        }

        final Diff[] diffs = DiffUtils.computeDifferences(prevLines, curLines);

        DiffUtils.writeUnifiedDiff(outbound, diffs, prevFileName, curFileName, prevLines, curLines, context);
    }

    public static Diff[] versionDiffs(IVersion previous, IVersion current) throws IOException
    {
        return versionDiffs(previous, current, null, false, false);
    }

  /** Returns the (cached) differences between two versions using the given options. */
  public static Diff[] versionDiffs( IVersion previous, IVersion current, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization ) throws IOException
  {
    // Ensures that VersionDiffCache never receives a null version or a blank MD5, which its keys
    // depend on.
    if( hasNoDifferences( previous, current ) )
      return DiffUtils.NO_DIFFS;

    return VersionDiffCache.INSTANCE.getDifferences( previous, current, charset, ignoreWhitespace, ignoreCapitalization );
  }

  /**
   * Example: MD5s "a" and "a" give true, while "a" and "b" give false. A blank MD5 on either side
   * also gives true, so a version without a checksum is reported as unchanged.
   */
  public static boolean hasNoDifferences( IVersion previous, IVersion current ) {
    if (previous == null || current == null)
      return true;

    //this performs a binary check. Some changes may need textual diffing
    String beforeMD5 = previous.getContentMD5();
    String afterMD5 = current.getContentMD5();
    if (StringUtils.isBlank(beforeMD5) || StringUtils.isBlank(afterMD5)) {
      return true;
    }
    if (beforeMD5.equals(afterMD5)) {
      return true;
    }

    return false;
  }

    /**
     * The same as computeDifferencesNoCache, only returns the diffs within a smaller interval of the current lines.
     * The result is rounded to diff boundaries, so a diff that starts before the interval but overlaps it is included.
     * @param previous
     * @param current
     * @param fromIndex
     * @param toIndex
     * @return differences between prev and curr
     * @throws java.io.IOException
     */
    static Diff[] computePartialDifferencesNoCache(IVersion previous, IVersion current, Charset charset, int fromIndex, int toIndex, boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
    {
        // Both binary searches below assume that allDiffs is ordered by currStartIdx.
        Diff[] allDiffs = computeDifferencesNoCache(previous, current, charset, ignoreWhitespace, ignoreCapitalization);
        // Probe diffs that carry the interval bounds into the comparators below.
        Diff beginning = new Diff(0, 0, fromIndex, 0);
        Diff end = new Diff(0, 0, toIndex, 0);
        int beginningIndex = Arrays.binarySearch(allDiffs, beginning, new Comparator<Diff>()
        {
            public int compare(Diff d1, Diff d2)
            {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });

        // A negative result encodes the insertion point as ~index, which is the first diff
        // starting after the searched index.
        if (beginningIndex < 0)
        {
            beginningIndex = ~beginningIndex;
        }

        int endIndex = Arrays.binarySearch(allDiffs, end, new Comparator<Diff>()
        {
            public int compare(Diff d1, Diff d2)
            {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });

        if (endIndex < 0)
        {
            endIndex = ~endIndex;
        }

        if (beginningIndex > 0)
        {
            Diff prev = allDiffs[beginningIndex - 1];
            if (prev.currCount + prev.currStartIdx - 1 >= fromIndex)
            {
                beginningIndex--;
            }
        }

        return (Diff[]) ArrayUtils.subarray(allDiffs, beginningIndex, endIndex);
    }

    /**
     * Does not save to cache.
     * @param previous
     * @param current
     * @return differences
     * @throws java.io.IOException
     */
    static Diff[] computeDifferencesNoCache(IVersion previous, IVersion current, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
    {
        // If either side's content is unavailable, the result is the empty NO_DIFFS rather than
        // null.
        if (previous.isContentAvailable() && current.isContentAvailable())
        {

            String[] previousLines = previous.getContentAsLines(charset);
            // A null line array is replaced by a two-line notice, so the diff shows that text
            // instead of canonicalize failing on null.
            if (previousLines == null)
                previousLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};

            Object[] canonicalPrevious = canonicalize(previousLines, ignoreWhitespace, ignoreCapitalization);

            String[] currentLines = current.getContentAsLines(charset);
            if (currentLines == null)
                currentLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};

            Object[] canonicalCurrent = canonicalize(currentLines, ignoreWhitespace, ignoreCapitalization);

            // The diff runs on hash codes, so two lines match whenever their folded forms hash
            // alike. postProcess then adjusts the raw diffs in place, with both the original and
            // the canonical lines available to it.
            Diff[] rawDiffs = DiffUtils.computeDifferences(canonicalPrevious, canonicalCurrent);
            postProcess(rawDiffs, previousLines, currentLines, canonicalPrevious, canonicalCurrent);

            return rawDiffs;

        }
        else
        {
            return DiffUtils.NO_DIFFS;
        }
    }

    /**
     * Maps each line to the hashCode of its folded form, boxed as an Integer. Example: "
     * Foo\tBar\r\n" with both flags becomes "foobar". Only spaces, tabs, newlines and carriage
     * returns are removed, and lower-casing uses the default locale.
     */
    static Object[] canonicalize(String[] lines, boolean ignoreWhitespace, boolean ignoreCapitalization)
    {
        Integer[] result = new Integer[lines.length];
        for (int k = 0; k < lines.length; ++k)
        {
            String line = lines[k];
            if (ignoreWhitespace)
            {
                line = StringUtils.replaceChars(line, " \t\n\r", "");
            }
            if (ignoreCapitalization)
            {
                line = line.toLowerCase();
            }
            result[k] = line.hashCode();
        }
        return result;
    }

    static void postProcess(Diff[] rawDiffs, String[] prev, String[] curr, Object[] canonicalPrev, Object[] canonicalCurr)
    {
        // DiffRangeAdjuster changes rawDiffs in place, and computeDifferencesNoCache returns that
        // same array.
        DiffRangeAdjuster dra = new DiffRangeAdjuster(prev, curr, canonicalPrev, canonicalCurr);
        dra.adjustDiffs(rawDiffs);
    }
}
