package com.welvitro.linecount;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.List;

/**
 * Counts the lines of one content, or the lines and changed lines between two contents.
 */
public interface ITextLinesCounter {
    /**
     * Line counts; for a single content only {@link #lines} is set.
     */
    class Counts {
        public int lines;
        public int linesAdded;
        public int linesRemoved;
        public int linesModified;
        public int linesDelta;
    }

    /**
     * Splits content into one ParsePoint per line.
     */
    interface IContentSourceLineSplitter {
        List<ParsePoint> getLines(IContentSource content);
    }

    /**
     * Computes the line differences from one content to another.
     */
    interface IContentSourceDifferencer {
        Diff[] getDiffs(IContentSource before, IContentSource after);
    }

    /**
     * Finds the syntax points (comments, strings, ...) of a content.
     */
    interface IContentSourceSyntaxColorer {
        List<ParsePoint> getSyntax(IContentSource content);
    }

    Counts count(IContentSource content);

    Counts count(IContentSource before, IContentSource after);
}
