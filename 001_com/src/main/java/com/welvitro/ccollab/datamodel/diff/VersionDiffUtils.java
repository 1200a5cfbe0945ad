package com.welvitro.ccollab.datamodel.diff;

import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.welvitro.ccollab.datamodel.ContentUnavailableException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ArrayUtils;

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

/**
 * For diffing between file versions.
 */
public final class VersionDiffUtils
{
    private static final Log LOG = LogFactory.getLog( VersionDiffUtils.class );

    private static final String CONTENT_UNAVAILABLE_MESSAGE = "That content is unavailable. It may have been archived by the administrator.";

    private VersionDiffUtils()
    {
    }

    public static void writeUnifiedDiff(Writer outbound, Version previous, Version current, int context)
            throws IOException, ContentUnavailableException
    {
        String[] prevLines;
        String prevFileName;
        // A null version is diffed as an empty file named /dev/null, as unified diffs show added
        // or deleted files.
        if (previous == null)
        {
            prevLines = ArrayUtils.EMPTY_STRING_ARRAY;
            prevFileName = "/dev/null";
        }
        else
        {
            // Unlike computeDifferences, unavailable content throws here instead of being replaced
            // by placeholder text.
            if (!previous.isContentAvailable())
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            prevLines = MultiEncodingReader.convertToLinesWithEndings(previous.getContentStream(), true);
            prevFileName = previous.getFilePath();
        }

        String[] curLines;
        String curFileName;
        if (current == null)
        {
            curLines = ArrayUtils.EMPTY_STRING_ARRAY;
            curFileName = "/dev/null";
        }
        else
        {
            if (!current.isContentAvailable())
                throw new ContentUnavailableException(CONTENT_UNAVAILABLE_MESSAGE);
            curLines = MultiEncodingReader.convertToLinesWithEndings(current.getContentStream(), true);
            curFileName = current.getFilePath();
        }
        Diff[] diffs = DiffUtils.computeDifferences(prevLines, curLines);
        DiffUtils.writeUnifiedDiff(outbound, diffs, prevFileName, curFileName, prevLines, curLines, context);
    }

    /** Returns the differences between two versions, taken from the VersionDiffCache.
     * Returns no diffs if the versions are known to have identical content.
     * @see #hasNoDifferences
     */
    public static Diff[] versionDiffs(Version previous, Version current, Charset charset,
                                      boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber) throws IOException
    {
        // A null version or a blank MD5 also counts as no difference here, so such pairs get
        // NO_DIFFS without consulting the cache.
        if (hasNoDifferences(previous, current))
            return DiffUtils.NO_DIFFS;
        return VersionDiffCache.getInstance().getDifferences(previous, current, charset,
                ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
    }


    /** Returns the differences between realVersion and each of the other versions, taken from the VersionDiffCache.
     * @param realVersion
     * @param otherVersions
     * @return a map from an integer key to the diffs of realVersion against the corresponding other version.
     */
    public static Map<Integer, Diff[]> versionDiffs( Version realVersion, Iterable<Version> otherVersions,
        boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber)
    {
        return VersionDiffCache.getInstance().getDifferences(realVersion, otherVersions,
                ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
    }


    public static boolean hasNoDifferences( Version previous, Version current )
    {
        // Missing versions or unknown hashes are reported as identical rather than as a whole-file
        // change.
        if ((previous == null) || (current == null))
            return true;
        String beforeMD5 = previous.getContentMD5();
        String afterMD5 = current.getContentMD5();
        if (StringUtils.isBlank(beforeMD5) || StringUtils.isBlank(afterMD5))
            return true;
        if (beforeMD5.equals(afterMD5))
            return true;
        else
            return false;
    }

    /**
     * Return the minimal set of diffs that overlap range [fromIndex, toIndex].
     *
     * @param previous
     * @param current
     * @param fromIndex 0-based
     * @param toIndex   0-based
     * @return the diffs that overlap at least part of the range, or a zero length array if none do,
     *         or null if the content of either version is unavailable.
     *         All returned diffs have the original indexes (e.g. coincident with previous and current).
     */
    static Diff[] computePartialDifferencesNoCache(Version previous,
                                      Version current,
                                      Charset charset,
                                      int fromIndex,
                                      int toIndex,
                                      boolean ignoreWhitespace,
                                      boolean ignoreCapitalization, boolean ignoreSequenceNumber) throws IOException
    {
        Diff[] allDiffs = computeDifferencesNoCache(previous, current, charset,
                ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
        if (allDiffs == null)
            return null;
        // These probes are only search keys; the comparators below look at nothing but
        // currStartIdx.
        Diff begining = new Diff(0, 0, fromIndex, 0);
        Diff end = new Diff(0, 0, toIndex, 0);
        
        // The binary search relies on allDiffs being sorted by currStartIdx. A miss returns
        // ~insertionPoint, which the next line turns back into the insertion point.
        int beganingIndex = Arrays.binarySearch(allDiffs, begining, new Comparator<Diff>()
        {
            @Override
            public int compare( Diff d1, Diff d2 )
            {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });
        if (beganingIndex < 0)
            beganingIndex = ~beganingIndex;

        int endIndex = Arrays.binarySearch(allDiffs, end, new Comparator<Diff>()
        {
            @Override
            public int compare( Diff d1, Diff d2 )
            {
                return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
            }
        });
        if (endIndex < 0)
            endIndex = ~endIndex;
        while (endIndex < allDiffs.length && allDiffs[endIndex].currStartIdx <= toIndex)
            ++endIndex;

        // include the preceding diff if it extends into the range
        if(beganingIndex > 0)
        {
            Diff prev = allDiffs[beganingIndex - 1];
            // The last current line a diff covers is currStartIdx + currCount - 1. A diff starting
            // at 3 with count 4 covers 3..6, so a fromIndex of 5 pulls it in.
            if((prev.currCount + prev.currStartIdx - 1)>= fromIndex)
                --beganingIndex;
        }
        return (Diff[]) ArrayUtils.subarray(allDiffs, beganingIndex, endIndex);
    }

    //This method is to get the file title from its file type
    private static String getFileTypeTitle(Version version) {
        Engine engine = version.getEngine();
        IHighlightingSchema highlightingSchema = FileTypeUtils.getHighlightingSchema(engine.getHighlightingSchemasManager(),
                version.getFilePath());
        // An empty title means no highlighting schema matched the path.
        return (highlightingSchema != null) ? highlightingSchema.getTitle() : "";
    }

    /**
     * Computes the differences without consulting the VersionDiffCache.
     * Returns null if the content of either version is unavailable.
     */
    static Diff[] computeDifferencesNoCache(Version previous, Version current, Charset charset,
                                            boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber) throws IOException
    {
        boolean previousAvailable = previous.isContentAvailable();
        boolean currentAvailable = current.isContentAvailable();

        if (previousAvailable && currentAvailable)
        {
            String[] previousLines = previous.getContentAsLines(charset);
            String[] currentLines = current.getContentAsLines(charset);
            // sequence numbers are only ignored when both files are COBOL
            if( !("COBOL".equalsIgnoreCase(getFileTypeTitle(previous)) && "COBOL".equalsIgnoreCase(getFileTypeTitle(current))) ) {
                ignoreSequenceNumber = false;
            }
            return computeDifferences(previousLines, currentLines, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
        }
        else
        {
            // a null result here means missing data, so log which side was missing
            if (previousAvailable)
            {
                LOG.warn("Current content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
            }
            else if (currentAvailable)
            {
                LOG.warn("Previous content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
            }
            else
            {
                LOG.warn("Current and Previous content unavailable for computing differences. Previous: " + previous.getContentMD5() + "  Current: " + current.getContentMD5());
            }
            // Callers must handle null, which means at least one side's content was unavailable.
            return null;
        }
    }

    public static Diff[] computeDifferences(String[] previousLines,
                                            String[] currentLines,
                                            boolean ignoreWhitespace,
                                            boolean ignoreCapitalization, 
                                            boolean ignoreSequenceNumber)
    {
        // substitute placeholder text for missing content
        if (previousLines == null)
        {
            // Missing content is diffed as this two-line placeholder. When both sides are missing,
            // the placeholders hash alike and produce no diffs.
            previousLines = new String[] { "Content unavailable.",
                                          "Administrator may have archived this content to save space." };
        }
        // One hash per line, aligned by index with the line array, which postProcess relies on.
        int[] canonicalPrevious = canonicalize(previousLines, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);

        // substitute placeholder text for missing content
        if (currentLines == null)
        {
            currentLines = new String[] { "Content unavailable.",
                                          "Administrator may have archived this content to save space." };
        }
        int[] canonicalCurrent = canonicalize(currentLines, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);

        Diff[] rawDiffs = DiffUtils.computeDifferences(Ints.asList(canonicalPrevious), Ints.asList(canonicalCurrent));

        // rawDiffs are adjusted in place, using both the original lines and their hashes.
        postProcess(rawDiffs, previousLines, currentLines, canonicalPrevious, canonicalCurrent);

        return rawDiffs;
    }

    /**
     * @param ignoreWhitespace whether we regard lines that differ only in their whitespace as similar.
     * @param ignoreCapitalization whether we regard lines that differ only in their case as similar
     * @param ignoreSequenceNumber whether we ignore everything after column 72 and trailing whitespace
     * @return a big ol' array of numbers... one per string in this array, a hash code... NOT necessarily
     *          guaranteed unique from line to line... two lines with the same hashcode may be the same canonically,
     *          or they might simply happen to hash to the same integer. Implementations should take this into
     *          account as a performance issue and not a correctness issue.  (this applies also to list method)
     */
    public static int[] canonicalize(String[] lines, boolean ignoreWhitespace, boolean ignoreCapitalization,
        boolean ignoreSequenceNumber)
    {
        return canonicalize(Lists.newArrayList(lines), ignoreWhitespace, ignoreCapitalization,ignoreSequenceNumber);
    }

    // keeps the first 72 columns and strips trailing whitespace
    private static String cleanSequenceInLine(String line) {
        StringBuilder updateLine = new StringBuilder();
        int length = line.length();
        int startColumnIndex = 0;
        // Only columns 0 to 71 survive, so an 80-character line keeps its first 72 characters.
        int endColumnIndex = 72;
        if( length>0 ) {
            String trimString = line.substring(startColumnIndex, length > endColumnIndex ? endColumnIndex : length );
            updateLine.append(trimString);
        }
        String cleanedLine = updateLine.toString();
        // The 8-character prefix keeps trim() from touching leading whitespace, and substring(8)
        // drops it again, so only trailing whitespace goes: "  MOVE A.   " becomes "  MOVE A.".
        cleanedLine = ("starting" + cleanedLine).trim().substring(8);
        return cleanedLine;
    }

    public static int[] canonicalize(List<String> lines, boolean ignoreWhitespace, boolean ignoreCapitalization,
                                     boolean ignoreSequenceNumber) {
        int result[] = new int[lines.size()];
        for (int k = 0; k < lines.size(); k++) {
            String line = lines.get(k);
            // Order matters: sequence cleanup runs first so column 72 counts the original
            // characters, whitespace included, before whitespace removal shortens the line.
            if(ignoreSequenceNumber)
                line = cleanSequenceInLine(line);
            if (ignoreWhitespace)
                line = StringUtils.replaceChars(line, " \t\n\r", "");
            if (ignoreCapitalization)
                line = line.toLowerCase();
            // Equal hashes are treated as equal lines by the diff, so a collision can hide a real
            // change.
            result[k] = line.hashCode();
        }

        return result;
    }

    static void postProcess(Diff[] rawDiffs, String[] prev, String[] curr, int[] canonicalPrev, int[] canonicalCurr)
    {
        DiffRangeAdjuster<Integer> dra = new DiffRangeAdjuster<Integer>(Lists.newArrayList(prev), Lists.newArrayList(curr),
            Ints.asList(canonicalPrev), Ints.asList(canonicalCurr));
        dra.adjustDiffs(rawDiffs);
    }
}
