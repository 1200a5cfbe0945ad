/*
 * Points PDFBinaryFileConverter, by overriding getPDFFile, at the PDF named after
 * LazyPagedDocTextMap.EMPTY_STRING_MD5 under the content folder. It visits all pages with a
 * visitor that appends one word per callback. The expected record is the end-of-file call alone,
 * with no page or text callback.
 */
package com.welvitro.ccollab.binary;

import static org.junit.Assert.assertEquals;

import com.welvitro.index.LazyPagedDocTextMap;
import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/**
 * PDFBinaryFileConverter walking a document for a visitor that records what it is told.
 */
public class PDFBinaryFileConverterTest {

    @Test
    public void visitingAllPagesOfTheEmptyMarkerFileEndsWithEndOfFile() throws Exception {
        final StringBuilder calls = new StringBuilder();
        PDFBinaryFileConverter converter = new PDFBinaryFileConverter() {
            @Override
            protected File getPDFFile() {
                return new File("content", LazyPagedDocTextMap.EMPTY_STRING_MD5 + ".pdf");
            }
        };
        converter.visitAllPages(new IBinaryFileVisitor() {
            // Both page overloads record the same word, so the result does not depend on which one
            // the converter calls.
            public boolean visitPage(int page, ZoomScale scale, ImageWriterCallback imageWriter) {
                calls.append("page ");
                return true;
            }

            public boolean visitPage(int page, ZoomScale scale, BufferedImage pageImage) {
                calls.append("page ");
                return true;
            }

            public void visitPageText(int page, TextRectArray textRects) {
                calls.append("text ");
            }

            public void visitEOF() {
                calls.append("eof");
            }
        }, null);
        assertEquals("eof", calls.toString());
    }
}
