/*
 * Holds shared, static helpers that split content into lines, diff two contents line by line and
 * parse content into syntax points, and wires them into two ready-made counters. The differencer
 * reuses the line splitter, so both counters share one line cache and see the same line
 * boundaries. SLOC_COUNTER also gets the syntax colorer, which DEFAULT_COUNTER does not.
 */
package com.welvitro.linecount;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.List;

/**
 * Central unit storing all common interfaces / objects
 */
public class LineCountUtils {
    /**
     * Splits content into lines, backed by a ParseLinesCache
     */
    public static final ITextLinesCounter.IContentSourceLineSplitter lineSplitter =
            new ITextLinesCounter.IContentSourceLineSplitter() {
                // One cache instance lives as long as the class and serves every getLines call,
                // including those the differencer makes for both of its inputs.
                ParseLinesCache plc = new ParseLinesCache();

                @Override
                public List<ParsePoint> getLines(IContentSource content) {
                    return plc.getLines(content);
                }
            };
    /**
     * Computes line-based differences between two contents
     */
    public static final ITextLinesCounter.IContentSourceDifferencer differencer =
            new ITextLinesCounter.IContentSourceDifferencer() {
                @Override
                public Diff[] getDiffs(IContentSource before, IContentSource after) {
                    // Both sides go through the same splitter, so diff lines match the lines the
                    // counters split.
                    List<ParsePoint> beforeLines = lineSplitter.getLines(before);
                    List<ParsePoint> afterLines = lineSplitter.getLines(after);

                    // The array has one slot per parse point; the loop fills it in list order, so
                    // index i holds line i's text.
                    String[] beforeText = new String[beforeLines.size()];
                    int beforeIndex = 0;
                    String beforeContent = before.getContent();
                    for (ParsePoint pp : beforeLines) {
                        // Each ParsePoint slices its own line out of the full content string,
                        // which is read once before the loop.
                        beforeText[beforeIndex++] = pp.substring(beforeContent);
                    }

                    String[] afterText = new String[afterLines.size()];
                    int afterIndex = 0;
                    String afterContent = after.getContent();
                    for (ParsePoint pp : afterLines) {
                        afterText[afterIndex++] = pp.substring(afterContent);
                    }
                    // The diff works on whole line strings, so each compared element is a complete
                    // line, not a character.
                    return DiffUtils.computeDifferences(beforeText, afterText);
                }
            };
    /**
     * Parses content into syntax points using its lexical info
     */
    public static final ITextLinesCounter.IContentSourceSyntaxColorer syntaxColorer =
            new ITextLinesCounter.IContentSourceSyntaxColorer() {
                @Override
                public List<ParsePoint> getSyntax(IContentSource content) {
                    // The content's own lexical info selects how its text is parsed into syntax
                    // points.
                    return FileTypeUtils.parseContent(
                            content.getLexicalInfo(),
                            content.getContent());
                }
            };
    /**
     * Default ITextLinesCounter implementation
     */
    public static final ITextLinesCounter DEFAULT_COUNTER =
            new StrictLinesCounter(lineSplitter, differencer);
    /**
     * Default SLOC counter implementation
     */
    public static final ITextLinesCounter SLOC_COUNTER =
            new SourceLinesCounter(lineSplitter, differencer, syntaxColorer);
}
