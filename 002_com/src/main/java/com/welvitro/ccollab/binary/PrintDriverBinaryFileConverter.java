/*
 * Reads a zip whose entries are named pageN.ext and replays them to an IBinaryFileVisitor: png
 * entries as page images, and dat entries as serialized text rectangles when document diff is on.
 * The zip stays open from construction until close. The page count covers png entries only, and
 * visiting follows the zip's own entry order, so a page's text may arrive before or after its
 * image.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.index.TextRectArray;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * A converter for zipfiles coming from our virtual print drivers. This zipfile will have files zipped that fulfill the
 * regex of "page(\\d+)\\.(.+)". The extension represents the type of the file (png, dat for text rects)
 */
public class PrintDriverBinaryFileConverter implements IBinaryFileConverter {
    ZipFile zipInput;

    public PrintDriverBinaryFileConverter(File input) throws IOException {
        zipInput = new ZipFile(input);
    }

    /**
     * Scans every entry on each call; entries that are not pageN.png, such as page3.dat or
     * readme.txt, are not counted.
     */
    public int getPageCount() {
        int result = 0;
        Enumeration<? extends ZipEntry> entries = zipInput.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (new EntryType(entry.getName()).isImage()) {
                result++;
            }
        }

        return result;
    }

    /**
     * Visits every entry in zip order, including entries that visitEntry passes over.
     */
    public void visitAllPages(IBinaryFileVisitor visitor, ZoomScale scale) throws BinaryFileConversionException {
        Enumeration<? extends ZipEntry> entries = zipInput.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            visitEntry(visitor, scale, entry, new EntryType(entry.getName()));
        }
    }

    public void visitPage(IBinaryFileVisitor visitor, int page, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException {
        Enumeration<? extends ZipEntry> entries = zipInput.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            EntryType entryType = new EntryType(entry.getName());
            // Both the image entry and the text entry of the requested page are visited. Names
            // that do not match get page -1 and no extension, so even if matched they do nothing
            // in visitEntry.
            if (entryType.getPage() == page) {
                visitEntry(visitor, scale, entry, entryType);
            }
        }
    }

    private void visitEntry(IBinaryFileVisitor visitor, ZoomScale scale, ZipEntry entry, EntryType entryType)
            throws BinaryFileConversionException {
        try {
            InputStream input = zipInput.getInputStream(entry);

            try {
                // Entries with any other extension are opened and closed without being passed on.
                if (entryType.isImage()) {
                    visitor.visitPage(entryType.getPage(), scale, new IBinaryFileVisitor.ImageWriterCallback() {
                        public void writeImage(OutputStream output) throws IOException {
                            while (input.available() > 0) {
                                output.write(input.read());
                            }
                        }
                    });
                }
                else if (entryType.isTextRects()  && Product.getFeatures().supportsDocumentDiff()) {
                    TextRectArray rects = new TextRectArray();
                    rects.readFrom(input);
                    visitor.visitPageText(entryType.getPage(), rects);
                }
            } finally {
                // The stream is closed as soon as the visitor returns, so the image callback must
                // write during visitPage.
                IOUtils.closeQuietly(input);
            }
        }
        catch (IOException ioe) {
            throw new BinaryFileConversionException("Error reading content.", ioe);
        }
    }

    public void close() throws IOException {
        if (zipInput != null) {
            zipInput.close();
        }
    }

    /**
     * Group 1 is the page digits and group 2 is everything after the following dot; for example,
     * page12.png gives page 12 and extension png, and page1.txt.dat gives extension txt.dat.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("page(\\d+)\\.(.+)");

    static class EntryType {
        private final int page;
        private final String extension;

        EntryType(String entryName) {
            Matcher m = FILENAME_PATTERN.matcher(entryName);
            if (m.matches()) {
                page = NumberUtils.parseInteger(m.group(1), -1);
                extension = m.group(2);
            }
            else {
                page = -1;
                extension = null;
            }
        }

        int getPage() {
            return page;
        }

        /**
         * Matching is case-sensitive, so page1.PNG counts as neither an image nor text.
         */
        boolean isImage() {
            return "png".equals(extension);
        }

        boolean isTextRects() {
            return "dat".equals(extension);
        }
    }
}
