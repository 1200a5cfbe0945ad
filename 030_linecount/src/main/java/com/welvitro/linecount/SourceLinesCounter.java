/*
 * Counts only lines that carry code, not just white space or comments. It marks each line of a
 * content as source or not, then sums the marks for one content or for each side of every diff
 * between two contents. Line splitting, differencing and syntax points come from the three
 * injected collaborators.
 */
package com.welvitro.linecount;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.highlighting.LexemeType;

import java.util.List;

/**
 * Counts source lines only: lines holding something other than white space and comments.
 * Changed lines are counted like {@link StrictLinesCounter} does, over the source lines of each
 * diff.
 */
public class SourceLinesCounter implements ITextLinesCounter {
    private final IContentSourceLineSplitter lineSplitter;
    private final IContentSourceDifferencer differencer;
    private final IContentSourceSyntaxColorer syntaxColorer;

    public SourceLinesCounter(IContentSourceLineSplitter lineSplitter, IContentSourceDifferencer differencer,
            IContentSourceSyntaxColorer syntaxColorer) {
        this.lineSplitter = lineSplitter;
        this.differencer = differencer;
        this.syntaxColorer = syntaxColorer;
    }

    @Override
    public Counts count(IContentSource content) {
        Counts counts = new Counts();
        // Integer.MAX_VALUE as the count means "up to the array end"; countSourceLines clamps it
        // to the length.
        counts.lines = countSourceLines(sourceLines(content), 0, Integer.MAX_VALUE);
        return counts;
    }

    @Override
    public Counts count(IContentSource before, IContentSource after) {
        boolean[] beforeLines = sourceLines(before);
        boolean[] afterLines = sourceLines(after);
        Counts counts = new Counts();
        counts.lines = countSourceLines(afterLines, 0, Integer.MAX_VALUE);
        counts.linesDelta = counts.lines - countSourceLines(beforeLines, 0, Integer.MAX_VALUE);
        for (Diff diff : differencer.getDiffs(before, after)) {
            int deleted = countSourceLines(beforeLines, diff.prevStartIdx, diff.prevCount);
            int inserted = countSourceLines(afterLines, diff.currStartIdx, diff.currCount);
            // A diff with source lines on both sides is a modification that counts its larger
            // side: 2 source lines deleted and 3 inserted add 3 to linesModified. If one side
            // holds only blank or comment lines, the diff counts as a plain addition or removal of
            // the other side. If both sides are empty, it adds nothing.
            if (deleted != 0 && inserted != 0) {
                counts.linesModified += Math.max(inserted, deleted);
            } else {
                counts.linesAdded += inserted;
                counts.linesRemoved += deleted;
            }
        }
        return counts;
    }

    private static int countSourceLines(boolean[] isSource, int start, int count) {
        // The sum is done in long so that start + Integer.MAX_VALUE cannot overflow; the end is
        // then clamped to the array length.
        int end = (int) Math.min((long) start + count, isSource.length);
        int result = 0;
        for (int k = start; k < end; k++) {
            if (isSource[k]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Marks each line that has a character outside white space and comments.
     */
    private boolean[] sourceLines(IContentSource content) {
        List<ParsePoint> lines = lineSplitter.getLines(content);
        List<ParsePoint> syntax = syntaxColorer.getSyntax(content);
        String text = content.getContent();
        boolean[] isSource = new boolean[lines.size()];
        int syntaxIdx = 0;
        for (int k = 0; k < isSource.length; k++) {
            ParsePoint line = lines.get(k);
            // line.end is inclusive, and the scan of a line stops at its first source character.
            for (int pos = line.start; pos <= line.end && !isSource[k]; pos++) {
                // syntaxIdx only moves forward across the whole content, skipping points that end
                // before pos. This keeps the scan linear when the syntax points come in position
                // order.
                while (syntaxIdx < syntax.size() && syntax.get(syntaxIdx).end < pos) {
                    syntaxIdx++;
                }
                // pos is in a comment only when the current point covers it and is a COMMENT;
                // other lexemes, such as strings, count as source.
                boolean inComment = syntaxIdx < syntax.size() && syntax.get(syntaxIdx).start <= pos
                        && syntax.get(syntaxIdx).type == LexemeType.COMMENT;
                isSource[k] = !inComment && !Character.isWhitespace(text.charAt(pos));
            }
        }
        return isSource;
    }
}
