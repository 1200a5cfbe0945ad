package com.welvitro.ccollab.datamodel;

import com.welvitro.util.CompareUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Diff utilities
 */
public final class DiffUtils {
  // Shared empty result
  public static final Diff[] NO_DIFFS = new Diff[0];

  /**
   * Returns the diffs from prevVersion to currVersion, reusing a cached DiffPair keyed by the two
   * content MD5s. Whitespace and case always count here.
   */
  public static Diff[] versionDiffs(Version prevVersion, Version currVersion) throws IOException {
    // No diffs if there's no prev
    if (prevVersion == null || currVersion == null)
      return NO_DIFFS;

    Engine engine = currVersion.getEngine();

    String md5 = prevVersion.getContentMD5();
    String currMd5 = currVersion.getContentMD5();

    // If same, no changes
    if (md5.equals(currMd5))
      return NO_DIFFS;

    // See if in cache
    DiffPair dp = engine.diffPairFind(md5, currMd5);
    final Diff[] diffs;
    if (dp != null) {
      diffs = dp.getDiffs();
    } else {
      // Recompute
      diffs = computeDifferencesNoCache(prevVersion, currVersion, false, false);
      // An empty result is never stored, so such a pair is recomputed on each call.
      if (diffs.length > 0) {
        // Store the diff for later
        engine.diffPairCreate(md5, currMd5, diffs);
      }
    }

    return diffs;
  }


  /**
   * Computes the differences between two versions.  This method does not update the caching of diffs in the database
   * but is better suited for temporary work such as quick in-memory calculations that do not necessarily need to
   * be persisted or quickly retrieved in the future.
   */
  public static Diff[] computeDifferencesNoCache(Version prevVersion, Version currVersion,
                                                 boolean ignoreWhitespace, boolean ignoreCapitalization) throws IOException
  {
    // Unavailable content on either side yields no diffs, even if the versions differ.
    if (!prevVersion.isContentAvailable() || !currVersion.isContentAvailable())
      return NO_DIFFS;

    // Compute the differences.  All the hard work is here.
    String[] prevLines = prevVersion.getContentAsLines();
    if (prevLines == null)
      prevLines = new String[] {"Content unavailable.", "Administrator may have archived this content to save space."};
    // Lines are compared only by the String.hashCode of their canonical form.
    Object[] prev = canonicalize(prevLines, ignoreWhitespace, ignoreCapitalization);
    String[] currLines = currVersion.getContentAsLines();
    if (currLines == null)
      currLines = new String[] {"Content unavailable.", "Administrator may have archived this content to save space."};
    Object[] curr = canonicalize(currLines, ignoreWhitespace, ignoreCapitalization);
    Diff[] diffs = computeDifferences(prev, curr);

    return diffs;
  }


  /**
   * Returns the diffs that touch current lines from currLineFrom up to currLineTo. Both binary
   * searches require allDiffs to be ordered by currStartIdx.
   */
  public static Diff[] computePartialDifferencesNoCache(Version prevVersion, Version currVersion,
                                                        int currLineFrom, int currLineTo,
                                                        boolean ignoreWhitespace,
                                                        boolean ignoreCapitalization) throws IOException
  {
    Diff[] allDiffs = computeDifferencesNoCache(prevVersion, currVersion, ignoreWhitespace, ignoreCapitalization);

    //  Find all changes that touch the range of lines specified
    Diff first = new Diff(0, 0, currLineFrom, 0);
    Diff last = new Diff(0, 0, currLineTo, 0);
    int firstIdx = Arrays.binarySearch(allDiffs, first,
                                           new Comparator<Diff>() {
                                           public int compare(Diff d1, Diff d2) {
                                             return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
                                           }
                                         });
    // x ^ -1 equals -x - 1, which turns binarySearch's negative result into the insertion point;
    // for example -3 becomes 2.
    if (firstIdx < 0)
      firstIdx ^= -1;
    int lastIdx = Arrays.binarySearch(allDiffs, last,
                                           new Comparator<Diff>() {
                                           public int compare(Diff d1, Diff d2) {
                                             return CompareUtils.compare(d1.currStartIdx, d2.currStartIdx);
                                           }
                                         });
    // A diff starting exactly at currLineTo is found at lastIdx and left out by subarray's
    // exclusive end.
    if (lastIdx < 0)
      lastIdx ^= -1;

    // See if the diff just before goes into currLineFrom line, if so, include it.
    if (firstIdx > 0) {
      Diff one = allDiffs[firstIdx - 1];
      // The earlier diff covers currStartIdx to currStartIdx + currCount - 1. For example, start 8
      // and count 3 cover lines 8 to 10, so it is kept when currLineFrom is at most 10. Only this
      // one preceding diff is checked.
      if (one.currCount + one.currStartIdx - 1 >= currLineFrom) {
        firstIdx--;
      }
    }

    // subarray clamps the indices, keeps the Diff component type, and returns an empty array when
    // lastIdx <= firstIdx.
    return (Diff[]) ArrayUtils.subarray(allDiffs, firstIdx, lastIdx);
  }


    /**
   * Computes the differences between two pieces of content.
   */
  public static Diff[] computeDifferences(Object[] prev, Object[] curr) {
    DiffAlgorithm diffEngine = new DiffAlgorithm(prev, curr);

    //
    // Change is a linked list of changes from a -> b
    //
    DiffAlgorithm.change change = diffEngine.diff(DiffAlgorithm.forwardScript);

    ArrayList<Diff> diffs = new ArrayList<Diff>(100);

    // line0 and deleted describe the prev side, and line1 and inserted the curr side. The result
    // keeps the order of the change list.
    while (change != null) {
      Diff diff = new Diff();
      diff.prevStartIdx = change.line0;
      diff.currStartIdx = change.line1;
      diff.prevCount = change.deleted;
      diff.currCount = change.inserted;

      diffs.add(diff);

      // Move to next link
      change = change.link;
    }

    return diffs.toArray(new Diff[diffs.size()]);
  }

  public static int[] createLineNumberMapping(Diff[] diffs, int[] prevLineNumbers) {
    int[] results = new int[prevLineNumbers.length];
    for (int k = 0; k < results.length; k++) {
      results[k] = createLineNumberMapping(diffs, prevLineNumbers[k]);
    }
    return results;
  }

  /**
   * Maps a 0-based prev line to its curr line. Diffs must be ordered by prevStartIdx, since the
   * loop stops at the first diff that starts after the line. Null diffs leave the line unchanged.
   */
  public static int createLineNumberMapping(Diff[] diffs, int prevLineNumber) {
    // Accumulated shift of the line caused by the preceding diffs
    int lineNumberOffset = 0;

    if (diffs != null) {
      // Loop through diffs and readjust based on where they fall between this diff range
      for (int d = 0; d < diffs.length; d++) {
        Diff diff = diffs[d];

        // If we're past this line, break out
        if (diff.prevStartIdx > prevLineNumber) {
          // Past this line, accumulate and stop
          break;
        }

        // See if we're in this diff...
        int additionalLines = prevLineNumber - diff.prevStartIdx;
        // The line lies past this diff, so it shifts by the diff's net line change. For example,
        // prev@2:1 replaced by 3 lines moves line 5 to 7.
        if (additionalLines >= diff.prevCount) {
          // Adjust the LineNumberAdjust and keep looking
          lineNumberOffset += diff.currCount - diff.prevCount;
        } else {
          // If we've deleted more lines than we've inserted, then this line got murdered
          if (additionalLines >= diff.currCount) {
            // Lines past the end of the replacement map to the first curr line after it. For
            // prev@2:3 replaced by one line with no earlier shift, lines 3 and 4 both map to 3.
            lineNumberOffset -= additionalLines - diff.currCount;
          }
          break;
        }
      }
    }

    return prevLineNumber + lineNumberOffset;
  }

  /**
   * Takes a set of differences computed using artifact's "old" version and
   * reverses it to change it relative to the "new" version.  Does not update the caches.
   */
  public static Diff[] getReverse(Diff[] diffs) {
    // Keeps the input order, so the result is ordered by what is now its prev side.
    Diff[] result = new Diff[diffs.length];
    for (int k = 0; k < result.length; k++) {
      result[k] = diffs[k].getReverse();
    }
    return result;
  }


  /**
   * Canonicalize the content to ignore whitespace etc, if option requested.
   */
  private static Object[] canonicalize(String[] data, boolean ignoreWhitespace, boolean ignoreCapitalization) {
    // Only space, tab, newline and carriage return are dropped, so other whitespace still counts.
    // toLowerCase uses the default locale.
    Integer[] result = new Integer[data.length];
    for (int k = 0; k < data.length; k++) {
      String line = data[k];

      // Do the whitespace ignoring thingy
      if (ignoreWhitespace) {
        // With an empty replacement string, replaceChars deletes every listed character.
        line = StringUtils.replaceChars(line, " \t\n\r", "");
      }

      // Do the ignore capitalization thingy
      if (ignoreCapitalization) {
        line = line.toLowerCase();
      }

      // Return the hash code of the content
      result[k] = new Integer(line.hashCode());
    }
    return result;
  }


  /**
   * Perform minor post-processing on the raw diff results to make them more intuitive in the
   * UI's diff viewing.
   */
  private static Diff[] postProcess(Diff[] rawDiffs, String[] prevLines, String[] currLines) {
    // Look for raw modifications
    ArrayList<Diff> diffs = new ArrayList<Diff>(rawDiffs.length);
    // Splits each modification into runs. Its first min(deleted, inserted) lines are paired by
    // position. Runs of complete changes become a deletion plus an insertion, runs of partial
    // changes stay modifications, and leftover unpaired lines are handled after the last run.
    // Other diffs pass through unchanged, and the output stays in input order.
    for (int i = 0; i < rawDiffs.length; i++) {
      Diff diff = rawDiffs[i];
      if (diff.isModification()) {
        // Create a sequence of changes
        int completeChanges = 0;
        int partialChanges = 0;
        int minLines = Math.min(diff.getLinesDeleted(), diff.getLinesInserted());
        // For example, prev@10:3 to curr@20:2 with line 0 complete and line 1 partial gives
        // [@10:1]/[@20:0], [@10:0]/[@20:1], [@11:1]/[@21:1], then [@12:1]/[@22:0].
        for (int j = 0; j < minLines; j++) {
          String prev = prevLines[diff.prevStartIdx + j];
          String curr = currLines[diff.currStartIdx + j];

          // See if the lines are essentially different...
          if (isCompleteChange(prev, curr)) {
            // Flush the partial changes
            if (partialChanges > 0) {
              Diff one = new Diff(diff.prevStartIdx + j - partialChanges, partialChanges, diff.currStartIdx + j - partialChanges, partialChanges);
              diffs.add(one);

              // Clear out and keep going
              partialChanges = 0;
            }

            // Add them up
            completeChanges++;
          } else {
            // See if we have a sequence of complete changes that were suppressed...
            // flush the complete changes as a deletion followed by insertion, which is more readable
            if (completeChanges > 0) {
              // Add as deletion and insertion
              Diff del = new Diff(diff.prevStartIdx + j - completeChanges, completeChanges, diff.currStartIdx + j - completeChanges, 0);
              diffs.add(del);
              Diff ins = new Diff(diff.prevStartIdx + j - completeChanges, 0, diff.currStartIdx + j - completeChanges, completeChanges);
              diffs.add(ins);

              // Clear out and keep going
              completeChanges = 0;
            }
            partialChanges++;
          }
        }

        // If ended with complete changes
        if (completeChanges > 0) {
          // Figure out extra deletions and additions to complete
          int extraDel = Math.max(0, diff.getLinesDeleted() - diff.getLinesInserted());
          // At most one of extraDel and extraIns is nonzero. Here the surplus lines join the final
          // deletion or insertion.
          int extraIns = Math.max(0, diff.getLinesInserted() - diff.getLinesDeleted());

          // Add as deletion and insertion
          Diff del = new Diff(diff.prevStartIdx + minLines - completeChanges, completeChanges + extraDel, diff.currStartIdx + minLines - completeChanges, 0);
          diffs.add(del);
          Diff ins = new Diff(diff.prevStartIdx + minLines - completeChanges, 0, diff.currStartIdx + minLines - completeChanges, completeChanges + extraIns);
          diffs.add(ins);
        } else if (partialChanges > 0) {
          // Figure out extra deletions and additions to complete
          int extraDel = Math.max(0, diff.getLinesDeleted() - diff.getLinesInserted());
          int extraIns = Math.max(0, diff.getLinesInserted() - diff.getLinesDeleted());

          // Add as a modification
          Diff mod = new Diff(diff.prevStartIdx + minLines - partialChanges, partialChanges, diff.currStartIdx + minLines - partialChanges, partialChanges);
          diffs.add(mod);

          // Add as an insertion or deletion
          if (extraDel > 0 || extraIns > 0) {
            // After a partial run, the surplus unpaired lines become a separate insertion or
            // deletion.
            Diff change = new Diff(diff.prevStartIdx + minLines, extraDel, diff.currStartIdx + minLines, extraIns);
            diffs.add(change);
          }
        }
      } else {
        // Keep it
        diffs.add(diff);
      }
    }

    return diffs.toArray(new Diff[diffs.size()]);
  }

  /**
   * Strips the listed punctuation and whitespace from both ends. The pair then counts as complete
   * when exactly one side is blank, or when both the first and last characters differ. "foo(a);"
   * vs "bar(b);" strip to "foo(a" and "bar(b" and count as complete, while "x = 1;" vs "x = 2;"
   * share a first character and do not.
   */
  private static boolean isCompleteChange(String prev, String curr) {
    // Strip
    prev = StringUtils.strip(prev, "\t ;(){}:,.\\/");
    curr = StringUtils.strip(curr, "\t ;(){}:,.\\/");

    // If both empty lines, then we don't care
    if (prev.length() == 0 && curr.length() == 0)
      return false;

    // Otherwise different if one completely empties it
    if (prev.length() == 0 || curr.length() == 0)
      return true;

    // See if the first or last char is the same
    // If both are different we'll call it a total difference
    if (prev.charAt(0) != curr.charAt(0) && prev.charAt(prev.length() - 1) != curr.charAt(curr.length() - 1)) {
      return true;
    }
    return false;
  }

  /**
   * One hunk: prevCount lines at prevStartIdx replaced by currCount lines at currStartIdx. The
   * fields are public and mutable.
   */
  public static final class Diff {
    // All offsets are 0-based, like java arrays
    public int prevStartIdx;
    public int currStartIdx;
    public int prevCount;
    public int currCount;

    public Diff() {
    }

    public Diff(int prevStartIdx, int prevCount,
                int currStartIdx, int currCount) {
      this.prevStartIdx = prevStartIdx;
      this.currStartIdx = currStartIdx;
      this.prevCount = prevCount;
      this.currCount = currCount;
    }

    /**
     * A diff with both counts zero is both an insertion and a deletion, and not a modification.
     */
    public boolean isInsertion() {
      return prevCount == 0;
    }

    public boolean isDeletion() {
      return currCount == 0;
    }

    public boolean isModification() {
      return currCount != 0 && prevCount != 0;
    }

    /**
     * Returns how many lines were inserted in the diff.
     * Will be 0 if this is a pure deletion.
     */
    public int getLinesInserted() {
      return currCount;
    }

    /**
     * Returns how many lines were deleted in the diff.
     * Will be 0 if this is a pure insertion.
     */
    public int getLinesDeleted() {
      return prevCount;
    }

    /**
     * Swaps the prev and curr sides, so reversing twice gives an equal Diff.
     */
    public Diff getReverse() {
      return new Diff(currStartIdx, currCount, prevStartIdx, prevCount);
    }

    public boolean equals(Object x) {
      if (!(x instanceof Diff))
        return false;
      Diff d = (Diff) x;
      return d.prevStartIdx == prevStartIdx &&
          d.currStartIdx == currStartIdx &&
          d.prevCount == prevCount &&
          d.currCount == currCount;
    }

    public int hashCode() {
      // Each field is shifted 8 bits past the next, so high bits of earlier fields drop out. Equal
      // diffs still hash equally.
      return (((((currCount << 8) ^ (prevCount)) << 8) ^ prevStartIdx) << 8) ^ currStartIdx;
    }

    public String toString() {
      // For example, [@10:3]/[@20:2] means 3 prev lines at 10 were replaced by 2 lines at 20.
      return "[@" + prevStartIdx + ":" + prevCount + "]/[@" + currStartIdx + ":" + currCount + "]";
    }
  }
}
