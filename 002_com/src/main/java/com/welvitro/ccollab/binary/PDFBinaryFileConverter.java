/*
 * Turns a PDF supplied by a subclass into text rectangles and images for each page, and feeds them
 * to an IBinaryFileVisitor. The file from getPDFFile is opened twice, each time on first use: once
 * with PDFBox for page structure and text, and once with PDFImages for rendering. Both stay cached
 * until close. For each page, visitOnePage compares the content stream length with a limit. Pages
 * within the limit get their text extracted (when document diff is on) and a rendered image. Pages
 * over the limit, or whose length cannot be read, get an empty text set and a generated image that
 * states the reason. The value returned by the visitor's visitPage lets visitAllPages stop early.
 */
package com.welvitro.ccollab.binary;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdfImages.PDFImages;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.index.LazyPagedDocTextMap;
import com.welvitro.index.TextRect;
import com.welvitro.index.TextRectArray;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFStreamEngine;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * Base converter for PDF documents: page text is extracted with PDFBox and pages are rendered with JPDFImages.
 * A subclass of this class must implement a method to provide the corresponding PDF document.
 */
public abstract class PDFBinaryFileConverter implements IBinaryFileConverter {
    static {
        // Set once per class load, before any PDFImages instance is created.
        PDFImages.setKey("JPDFIMAGES_LICENSE_KEY");
    }
    
    private static final Log LOG = LogFactory.getLog(PDFBinaryFileConverter.class);

    /**
     * Base rendering resolution, scaled by the ZoomScale for both real pages and error pages.
     */
    private static final int DPI = 108;
    private static final int DEFAULT_MAX_STREAM_LENGTH = 1048576; // 1 MB
    /**
     * Limit in bytes on one page's content stream. It can be changed with the system property,
     * which is read once when the class loads.
     */
    private static final int MAX_STREAM_LENGTH = Integer.getInteger("com.welvitro.ccollab.binary.converter.pdf.maxcontentstreamlength", DEFAULT_MAX_STREAM_LENGTH);

    /**
     * Both are created on first use and cleared by close.
     */
    private PDDocument pdf;
    private PDFImages pdfi;

    /**
     * @return a File that contains a PDF document.
     * @throws BinaryFileConversionException
     */
    protected abstract File getPDFFile() throws BinaryFileConversionException;

    /**
     * Any exception, including one thrown by getPDFFile itself, is wrapped with the parse-failure
     * message. The null result for the excluded file is not cached, so later calls ask getPDFFile
     * again, and callers treat null as a document with no pages.
     */
    private PDDocument getPDF() throws BinaryFileConversionException {
        if (pdf == null) {
            try {
                File file = getPDFFile();
                // a file whose path contains the MD5 hash of the empty string is not treated as a PDF
                if ( (file != null) && (file.getPath() != null) && (file.getPath().contains(LazyPagedDocTextMap.EMPTY_STRING_MD5)) ) {
                    return null;
                } else {
                    pdf = PDDocument.loadNonSeq(file, null);
                }
            } catch (Exception e) {
                throw new BinaryFileConversionException("failed to parse document as PDF", e);
            }
        }
        return pdf;
    }

    /**
     * Opens the renderer on the same file, separately from the PDFBox copy. It is reached only
     * after visitOnePage has had a non-null document from getPDF.
     */
    private PDFImages getPDFImages() throws BinaryFileConversionException {
        if (pdfi == null) {
            try {
                pdfi = new PDFImages(getPDFFile().getAbsolutePath(), null);
            } catch (Exception e) {
                throw new BinaryFileConversionException("failed to render PDF to images", e);
            }
        }
        return pdfi;
    }

    @Override
    public void close() {
        // A failure while closing is logged rather than thrown, and both caches are cleared either
        // way, so the next use reopens the file.
        try {
            if (pdf != null)
                pdf.close();
        } catch (IOException e) {
            LOG.warn(e);
        }
        pdf = null;
        pdfi = null;
    }

    private void extractPageText(PDPage page, final int pageNum, IBinaryFileVisitor visitor) throws BinaryFileConversionException {
        try {
            // Receives one TextRect per text position; the stripper sorts the positions by their
            // place on the page.
            final TextRectArray trects = new TextRectArray();

            PDFStreamEngine grabber = new PDFTextStripper() {
                { setSortByPosition(true); }
                @Override
                protected void processTextPosition(TextPosition text) {
                    // 1.5 is DPI / 72 (108 / 72), the ratio between the render resolution and PDF
                    // points, so the rectangles line up with page images at base scale.
                    final float x = 1.5f * text.getXDirAdj();
                    final float h = 1.5f * Math.abs(text.getHeightDir());
                    final float y = 1.5f * text.getYDirAdj();
                    final float w = 1.5f * text.getWidthDirAdj();

                    // y - h turns the reported y into the top edge of a box of height h; for
                    // example, a scaled y of 150 with h of 15 gives a top of 135.
                    TextRect rect = new TextRect(text.getCharacter(), x, y - h, w, h);

                    trects.add(rect);
                }
            };

            // A page with no content stream yields an empty array, but the visitor is still called
            // with it.
            PDStream content = page.getContents();
            if (content != null) {
                grabber.processStream(page, page.findResources(), page.getContents().getStream());
            }

            visitor.visitPageText(pageNum, trects);
        }
        catch (IOException e) {
            throw new BinaryFileConversionException("Error while extracting page text", e);
        }
    }

    /**
     * Page numbers start at 1; a number outside 1 to the page count makes the page list lookup
     * throw IndexOutOfBoundsException.
     */
    public void visitPage(IBinaryFileVisitor visitor, int pageNum, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException {
        visitOnePage(visitor, pageNum, scale);
    }

    public void visitAllPages(IBinaryFileVisitor visitor, ZoomScale scale) throws BinaryFileConversionException {
        final int numPages = getPageCount();

        // Pages are numbered from 1. Visiting stops early as soon as the visitor returns false;
        // otherwise the visitor is told the file has ended after its last page.
        for (int pageNum = 1; pageNum <= numPages; pageNum++)
            if (!visitOnePage(visitor, pageNum, scale)) {
                return;
            }
        visitor.visitEOF();
    }

    private boolean visitOnePage(IBinaryFileVisitor visitor, int pageNum, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException {
        // Null means the excluded file: the visitor is not called, and false ends visitAllPages.
        PDDocument doc = getPDF();
        if (doc == null) {
            return false;
        }
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(pageNum - 1);

        // convert and reason decide whether the real page is rendered or an error page showing
        // this message.
        boolean convert = true;
        String reason = "";
        try {
            PDStream contents = page.getContents();
            if (contents != null) {
                // With the default limit, a 1048576-byte stream is still rendered, but a
                // 1048577-byte stream is not.
                final int length = contents.getLength();
                if (length > MAX_STREAM_LENGTH) {
                    convert = false;
                    reason = "This page exceeds the maximum stream length\nsupported by "
                            + Product.current.getProductName() + " with the current settings.";
                    LOG.warn("Page " + pageNum + " exceeds the maximum stream length.");
                }
            }
        }
        catch (IOException e) {
            convert = false;
            reason = "Exception while getting stream length.\nThis page won't be converted.";
            LOG.warn("Exception while getting stream length on page: " + pageNum, e);
        }

        BufferedImage image;
        if (convert) {

            // In both branches, text reaches the visitor before the image.
            if (Product.getFeatures().supportsDocumentDiff()) {
                extractPageText(page, pageNum, visitor);
            }

            try {
                // PDFImages counts pages from 0, hence pageNum - 1.
                image = getPDFImages().getPageImage(pageNum - 1, scale.scaleDPI(DPI));
            } catch (PDFPermissionException permissionError) {
                throw new BinaryFileConversionException("No Permission for converting page to image", permissionError);
            } catch (PDFException e) {
                throw new BinaryFileConversionException("Error converting page to image", e);
            }
        } else {

            if (Product.getFeatures().supportsDocumentDiff()) {
                // Skipped pages still report text, as an empty set, so every page gets a text call
                // when document diff is on.
                visitor.visitPageText(pageNum, EMPTY_TEXT_RECT_ARRAY);
            }

            // The error page reuses the original crop box, so it matches the size of the page it
            // replaces.
            PDRectangle dimensions = page.findCropBox();
            try {
                image = errorPage(dimensions, reason, scale);
            }
            catch (IOException e) {
                throw new BinaryFileConversionException("Error generating error page", e);
            }
        }

        // The visitor's answer decides whether visitAllPages goes on to the next page.
        return visitor.visitPage(pageNum, scale, image);
    }

    private static final TextRectArray EMPTY_TEXT_RECT_ARRAY = new TextRectArray();
    
    /**
     * Draws the message lines centred in 10-point Courier on a blank page of the given size, then
     * renders it at the same DPI as real pages. Each line moves down one font height, shifts right
     * by its centring offset, is drawn, then shifts back to the left edge. Example: on a page 612
     * points wide, a 300-point line starts at x 156, and a line wider than the page starts at 0.
     */
    private static BufferedImage errorPage(PDRectangle dimensions, String text, ZoomScale scale) throws IOException {
        PDPage page = new PDPage(dimensions);
        String[] lines = text.split("\n");

        PDDocument document = new PDDocument();
        try {
            PDPageContentStream stream = new PDPageContentStream(document, page);
            try {
                PDFont font = PDType1Font.COURIER;
                int fontSize = 10;
                // Font metrics are given in thousandths of the point size, hence / 1000 *
                // fontSize.
                float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

                stream.setFont(font, fontSize);
                stream.setStrokingColor(Color.black);
                stream.beginText();

                // Text starts 50 points below the top; the first line then drops one more line
                // height before it is drawn.
                stream.moveTextPositionByAmount(0, page.getMediaBox().getHeight() - 50);
                for (String line : lines) {
                    float width = (font.getStringWidth(line) / 1000 * fontSize);
                    float centerFrom0 = (page.getMediaBox().getWidth() - width) / 2;
                    if (centerFrom0 < 0)
                        centerFrom0 = 0;
                    stream.moveTextPositionByAmount(centerFrom0, -fontHeight);
                    stream.drawString(line);
                    stream.moveTextPositionByAmount(-centerFrom0, 0);
                }

                stream.endText();
            } finally {
                stream.close();
            }

            // The image is produced before the finally block closes the document.
            return page.convertToImage(1, scale.scaleDPI(DPI));
        } finally {
            document.close();
        }
    }

    /**
     * @return The number of pages in the PDF document after it was loaded by PDFBox
     * @throws BinaryFileConversionException
     */
    public int getPageCount() throws BinaryFileConversionException {
        // Returns 0 for the excluded file, so visitAllPages visits no pages but still calls
        // visitEOF.
        final PDDocument pdfDocument = getPDF();
        if (pdfDocument == null) {
            return 0;
        }

        return pdfDocument.getNumberOfPages();
    }

}
