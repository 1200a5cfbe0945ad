package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.diffs.Diff;

import java.util.List;

/**
 * Moves each pure insertion or deletion to the most readable of the places it could equally
 * stand: where the lines around a block repeat its own lines, the block may slide up or down
 * without changing the result. The block is put so that it ends on a blank line where it can,
 * otherwise as low as it goes. Lines are compared through their canonical forms (which may
 * ignore whitespace or case); blankness is read from the original text.
 */
public class DiffRangeAdjuster<T> {
    private final List<String> prevLines;
    private final List<String> currLines;
    private final List<T> canonicalPrev;
    private final List<T> canonicalCurr;

    public DiffRangeAdjuster(List<String> prevLines, List<String> currLines, List<T> canonicalPrev, List<T> canonicalCurr) {
        this.prevLines = prevLines;
        this.currLines = currLines;
        this.canonicalPrev = canonicalPrev;
        this.canonicalCurr = canonicalCurr;
    }

    /**
     * Adjusts the diffs in place; they must be in file order and not overlap.
     */
    public void adjustDiffs(Diff[] diffs) {
        for (int k = 0; k < diffs.length; k++) {
            Diff diff = diffs[k];
            boolean insertion = diff.prevCount == 0 && diff.currCount > 0;
            boolean deletion = diff.currCount == 0 && diff.prevCount > 0;
            if (!insertion && !deletion) {
                continue;
            }
            // The block lives in one file; the other file only holds its position.
            List<T> canonical = insertion ? canonicalCurr : canonicalPrev;
            List<String> lines = insertion ? currLines : prevLines;
            int start = insertion ? diff.currStartIdx : diff.prevStartIdx;
            int count = insertion ? diff.currCount : diff.prevCount;
            int lower = 0;
            int upper = canonical.size();
            if (k > 0) {
                Diff before = diffs[k - 1];
                lower = insertion ? before.currStartIdx + before.currCount : before.prevStartIdx + before.prevCount;
            }
            if (k + 1 < diffs.length) {
                upper = insertion ? diffs[k + 1].currStartIdx : diffs[k + 1].prevStartIdx;
            }

            int best = start;
            while (best > lower && canonical.get(best - 1).equals(canonical.get(best + count - 1))) {
                best--;
            }
            int position = best;
            int blankEnd = -1;
            while (true) {
                if (lines.get(position + count - 1).trim().length() == 0) {
                    blankEnd = position;
                }
                if (position + count >= upper || !canonical.get(position).equals(canonical.get(position + count))) {
                    break;
                }
                position++;
            }
            int shift = (blankEnd >= 0 ? blankEnd : position) - start;
            diff.prevStartIdx += shift;
            diff.currStartIdx += shift;
        }
    }
}
