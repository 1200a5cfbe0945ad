/*
 * Counts every line, blank or not, as the size of the splitter's line list. It sorts each diff
 * between two contents into added, removed or modified lines. linesDelta is the after count minus
 * the before count, so it is negative when lines were removed overall.
 */
package com.welvitro.linecount;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.coloring.IContentSource;

/**
 * Counts every line. A modification counts its larger side, as the server's file metrics do.
 */
public class StrictLinesCounter implements ITextLinesCounter {
    private final IContentSourceLineSplitter lineSplitter;
    private final IContentSourceDifferencer differencer;

    public StrictLinesCounter(IContentSourceLineSplitter lineSplitter, IContentSourceDifferencer differencer) {
        this.lineSplitter = lineSplitter;
        this.differencer = differencer;
    }

    @Override
    public Counts count(IContentSource content) {
        Counts counts = new Counts();
        counts.lines = lineSplitter.getLines(content).size();
        return counts;
    }

    @Override
    public Counts count(IContentSource before, IContentSource after) {
        Counts counts = new Counts();
        counts.lines = lineSplitter.getLines(after).size();
        counts.linesDelta = counts.lines - lineSplitter.getLines(before).size();
        for (Diff diff : differencer.getDiffs(before, after)) {
            if (diff.isModification()) {
                // A modification of 2 deleted and 5 inserted lines adds 5 to linesModified, not 7;
                // the lines are not also counted as added or removed.
                counts.linesModified += Math.max(diff.getLinesInserted(), diff.getLinesDeleted());
            } else if (diff.isInsertion()) {
                counts.linesAdded += diff.getLinesInserted();
            } else if (diff.isDeletion()) {
                counts.linesRemoved += diff.getLinesDeleted();
            }
        }
        return counts;
    }
}
