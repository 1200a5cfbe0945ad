package com.welvitro.ccollab.diff;

import static org.junit.Assert.assertEquals;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.ContentSourceString;
import com.welvitro.filetypes.coloring.IContentSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The side-by-side diff view with "skip unchanged lines": the emitter walks both files and the
 * filter keeps only the changes, the lines of interest and the context around them.
 */
public class DiffEmitterTest {

    /** Records each line it is shown as "kind before/after". */
    private static final class Recorder implements IDiffVisitor {
        /**
         * Entries stay in visit order, so the tests compare the whole sequence.
         */
        final List<String> lines = new ArrayList<String>();

        public void visitContextLine(int before, int after, IContentSource bc, IContentSource ac, ParsePoint bl, ParsePoint al) {
            lines.add("c " + before + "/" + after);
        }

        public void visitDeletedLine(int before, IContentSource source, ParsePoint line) {
            lines.add("d " + before);
        }

        public void visitInsertedLine(int after, IContentSource source, ParsePoint line) {
            lines.add("i " + after);
        }

        public void visitModifiedLine(int before, int after, IContentSource bc, IContentSource ac, ParsePoint bl, ParsePoint al) {
            lines.add("m " + before + "/" + after);
        }

        /**
         * The final "eof" shows that the end of file is passed on even after the lines before it
         * were skipped.
         */
        public void visitEof() {
            lines.add("eof");
        }
    }

    private static String file(int numLines, int changedLine) {
        StringBuilder text = new StringBuilder();
        for (int k = 1; k <= numLines; k++) {
            text.append(k == changedLine ? "changed" : "line " + k).append('\n');
        }
        return text.toString();
    }

    private static List<String> emit(List<Integer> linesOfInterest) {
        String before = file(30, 0);
        String after = file(30, 15);
        IContentSource beforeSource = new ContentSourceString(null, before, StandardCharsets.UTF_8);
        IContentSource afterSource = new ContentSourceString(null, after, StandardCharsets.UTF_8);
        Recorder recorder = new Recorder();
        // One single-line change on each side, which the emitter reports as the modified pair
        // 15/15.
        Diff[] diffs = { new Diff(14, 1, 14, 1) };
        // The filter keeps 3 context lines and skips only unchanged runs of 10 lines or more.
        new DiffEmitter(beforeSource, afterSource, FileTypeUtils.parseLines(before), FileTypeUtils.parseLines(after), diffs, 0, 0, null)
            .emitDiffs(new LinesOfInterestFilter(recorder, linesOfInterest, 3, 10));
        return recorder.lines;
    }

    @Test
    public void longRunsOfUnchangedLinesAreSkipped() {
        assertEquals(Arrays.asList("c 12/12", "c 13/13", "c 14/14", "m 15/15", "c 16/16", "c 17/17", "c 18/18", "eof"),
            emit(Collections.<Integer>emptyList()));
    }

    @Test
    public void lineOfInterestKeepsItsContextAndShortGapsStayWhole() {
        List<String> lines = emit(Arrays.asList(28));
        // 19..24 is shorter than the 10 lines worth skipping, so it is shown; 25..30 is the line
        // of interest with its context.
        List<String> expected = new ArrayList<String>(Arrays.asList("c 12/12", "c 13/13", "c 14/14", "m 15/15"));
        for (int k = 16; k <= 30; k++) {
            expected.add("c " + k + "/" + k);
        }
        expected.add("eof");
        assertEquals(expected, lines);
    }
}
