/*
 * Builds one shared line counter whose kind is chosen by the system property
 * com.welvitro.code.metrics.style. The value "SLOC" gives a source-lines counter that also gets
 * syntax parsing; any other value gives a strict lines counter, with a warning if the value was
 * not "LOC" either. Both counters share one line splitter that takes line boundaries from the
 * application's parse-lines cache. The differencer turns those boundaries into line strings and
 * diffs the before and after text.
 */
package com.welvitro.ccollab;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.linecount.SourceLinesCounter;
import com.welvitro.linecount.StrictLinesCounter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextLineCounterFactory {
    private static final Log LOG = LogFactory.getLog(TextLineCounterFactory.class);

    /**
     * Read once when this class initializes, so setting the property later has no effect; it
     * defaults to "LOC" when unset.
     */
    private static final String TEXT_METRICS_STYLE = System.getProperty("com.welvitro.code.metrics.style", "LOC");
    public static final boolean USE_SLOC = "SLOC".equals(TEXT_METRICS_STYLE);
    private static final boolean USE_LOC = "LOC".equals(TEXT_METRICS_STYLE);

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class, and the
     * JVM's class-initialization rules make that construction happen once even under concurrent
     * calls.
     */
    static class LazyInitHelper {
        static ITextLinesCounter INSTANCE = getTextLinesCounter();
    }

    public static ITextLinesCounter getInstance() {
        return LazyInitHelper.INSTANCE;
    }

    private static ITextLinesCounter getTextLinesCounter()
    {
        LineSplitter lineSplitter = new LineSplitter();
        Differencer differencer = new Differencer(lineSplitter);
        ITextLinesCounter counter;
        if (USE_SLOC) {
            LOG.info("Using SLOC metrics style");
            counter = new SourceLinesCounter(lineSplitter, differencer, new SyntaxColorer());
        } else // default
        {
            // Matching is exact and case-sensitive, so a value such as "sloc" lands here, logs the
            // warning and still gets the LOC counter.
            if (!USE_LOC) {
                LOG.warn("Metrics Style '" + TEXT_METRICS_STYLE + "' not recognized, using LOC");
            } else {
                LOG.info("Using LOC metrics style");
            }
            counter = new StrictLinesCounter(lineSplitter, differencer);
        }
        return counter;
    }

    private static class LineSplitter implements ITextLinesCounter.IContentSourceLineSplitter {
        public List<ParsePoint> getLines(IContentSource content) {
            // Lines come from the application-wide cache, so the CodeCollaborator instance must
            // already exist before any counting happens.
            return CodeCollaborator.getInstance().getParseLinesCache().getLines(content);
        }
    }

    private static class Differencer implements ITextLinesCounter.IContentSourceDifferencer {
        private LineSplitter lineSplitter;

        public Differencer(LineSplitter lineSplitter) {
            this.lineSplitter = lineSplitter;
        }

        public Diff[] getDiffs(IContentSource before, IContentSource after) {
            List<ParsePoint> beforeLines = lineSplitter.getLines(before);
            List<ParsePoint> afterLines = lineSplitter.getLines(after);

            // Each ParsePoint is cut out of the content string in list order, so index i in the
            // array is line i of beforeLines, and diff positions map straight back to those lines.
            String[] beforeArray = new String[beforeLines.size()];
            int beforeIndex = 0;
            String beforeContent = before.getContent();
            for (ParsePoint pp : beforeLines) {
                beforeArray[beforeIndex++] = pp.substring(beforeContent);
            }
            String[] afterArray = new String[afterLines.size()];
            int afterIndex = 0;
            String afterContent = after.getContent();
            for (ParsePoint pp : afterLines) {
                afterArray[afterIndex++] = pp.substring(afterContent);
            }
            return DiffUtils.computeDifferences(beforeArray, afterArray);
        }
    }

    private static class SyntaxColorer implements ITextLinesCounter.IContentSourceSyntaxColorer {
        public List<ParsePoint> getSyntax(IContentSource content) {
            // Parses by the content's own file type; the returned points are the syntax the SLOC
            // counter uses.
            return FileTypeUtils.parseContent(content.getFileType(), content.getContent());
        }
    }
}
