/*
 * A callback that a converter drives as it converts: it receives page images at a scale, either as
 * a write callback or as an in-memory image, page text rectangles, and an end-of-file signal.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryFileVisitor
{
    /**
     * Lets the converter write an image straight into a stream it is handed, instead of passing a
     * decoded image.
     */
    interface ImageWriterCallback
    {
        void writeImage(OutputStream stream) throws IOException;
    }

    boolean visitPage(int page, ZoomScale scale, ImageWriterCallback imageWriter) throws BinaryFileConversionException;

    boolean visitPage(int page, ZoomScale scale, BufferedImage pageImage) throws BinaryFileConversionException;

    void visitPageText(int page, TextRectArray textRects) throws BinaryFileConversionException;

    void visitEOF() throws BinaryFileConversionException;
}
