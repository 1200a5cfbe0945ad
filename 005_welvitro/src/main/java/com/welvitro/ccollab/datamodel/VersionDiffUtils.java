/*
 * Computes line-level differences between two versions' text, with a cached path and uncached
 * paths. versionDiffs short-circuits on null versions or equal content MD5s, then asks the engine
 * for a stored diff pair keyed by the two MD5s, and computes and stores one only on a miss. The
 * uncached path splits both contents into lines, reduces each line to the hash of its normalized
 * text, and hands the two hash arrays to DiffUtils. computePartialDifferencesNoCache runs the full
 * comparison and then slices out the diffs touching a range of new-version lines.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.util.CompareUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class VersionDiffUtils
{
    private VersionDiffUtils()
    {
    }

    /**
     * A null version or identical MD5s yield no diffs without reading content.
     */
    public static Diff[] versionDiffs(Version oldVersion, Version newVersion) throws IOException
    {
        if( (oldVersion == null) || (newVersion == null) )
            return DiffUtils.NO_DIFFS;

        Engine engine = newVersion.getEngine();
        String oldMd5 = oldVersion.getContentMD5();
        String newMd5 = newVersion.getContentMD5();
        if( oldMd5.equals(newMd5) )
            return DiffUtils.NO_DIFFS;

        DiffPair diffPair = engine.diffPairFind(oldMd5, newMd5);
        Diff[] diffs;
        if( diffPair != null )
        {
            diffs = diffPair.getDiffs();
        }
        else
        {
            // The cached form always uses the default charset and exact comparison, so cache
            // entries do not depend on whitespace or case options.
            diffs = computeDifferencesNoCache(oldVersion, newVersion, null, false, false);
            // An empty result is not stored, so identical-by-line pairs are recomputed on each
            // call.
            if( diffs.length > 0 )
                engine.diffPairCreate(oldMd5, newMd5, diffs);
        }
        return diffs;
    }

    public static Diff[] computePartialDifferencesNoCache(Version oldVersion, Version newVersion, Charset charSet,
                                                          int firstLine, int lastLine, boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
    {
        Diff[] allDiffs = computeDifferencesNoCache(oldVersion, newVersion, charSet, ignoreWhitespace, ignoreCapitalization);
        Diff firstDiff = new Diff(0, 0, firstLine, 0);
        Diff lastDiff = new Diff(0, 0, lastLine, 0);
        // Binary search requires the diffs to be ordered by currStartIdx. The probe Diff matters
        // only through the currStartIdx the comparator reads.
        int index = Arrays.binarySearch(allDiffs, firstDiff, new Comparator<Diff>() {
            public int compare(Diff diff1, Diff diff2) {
                return CompareUtils.compare(diff1.currStartIdx, diff2.currStartIdx);
            }
        });
        if( index < 0 )
            index = ~index;
        int lastIndex =  Arrays.binarySearch(allDiffs, lastDiff, new Comparator<Diff>() {
            public int compare(Diff diff1, Diff diff2) {
                return CompareUtils.compare(diff1.currStartIdx, diff2.currStartIdx);
            }
        });
        // lastIndex is exclusive in subarray, so diffs starting at or after lastLine are left out.
        if( lastIndex < 0 )
            lastIndex = ~lastIndex;
        
        //move slightly back if needed, e.g. diff starts before the firstLine but includes it
        if( index > 0 )
        {
        	Diff d = allDiffs[index - 1];
        	// Example: firstLine 10 and a previous diff starting at 5 with count 8 covers 5..12.
        	// Since 12 >= 10, it is included.
        	if( d.currCount + d.currStartIdx - 1 >= firstLine )
        		--index;
        }
        
        return (Diff[])ArrayUtils.subarray(allDiffs, index, lastIndex);

    }


    public static Diff[] computeDifferencesNoCache(Version oldVersion, Version newVersion, Charset charSet,
                                                   boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
    {

        if( !oldVersion.isContentAvailable() || !newVersion.isContentAvailable() )
            return DiffUtils.NO_DIFFS;


        String[] oldLines = oldVersion.getContentAsLines(charSet);
        if( oldLines == null )
            oldLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};

        Object[] oldCanon = canonicalize(oldLines, ignoreWhitespace, ignoreCapitalization);

        String[] newLines = newVersion.getContentAsLines(charSet);
        if( newLines == null )
            newLines = new String[]{"Content unavailable.", "Administrator may have archived this content to save space."};
        Object[] newCanon = canonicalize(newLines, ignoreWhitespace, ignoreCapitalization);

        return DiffUtils.computeDifferences(oldCanon, newCanon);
    }

    private static Object[] canonicalize(String[] lineArray, boolean ignoreWhitespace, boolean ignoreCapitalization)
    {

        // Lines are compared as Integer hashes. Two lines count as equal when their normalized
        // hashes match.
        Integer[] result = new Integer[lineArray.length];
        for( int k = 0; k < lineArray.length; k++ )
        {
            String s = lineArray[k];
            if( ignoreWhitespace )
                s = StringUtils.replaceChars(s, " \t\n\r", "");
            if( ignoreCapitalization )
                s = s.toLowerCase();
            result[k] = s.hashCode();
        }
        return result;
    }


}
