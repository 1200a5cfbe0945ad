// Stand-in for the PDF page renderer com.solvalio.pdfImages.PDFImages (not served by any registry):
// it renders pages with PDFBox instead. The key is accepted and not used.
package com.solvalio.pdfImages;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFImages {

    private final File file;
    private final String password;

    public static void setKey(String key) {
    }

    public PDFImages(String fileName, String password) {
        this.file = new File(fileName);
        this.password = password;
    }

    /**
     * Renders one page, counted from 0, at the given resolution.
     */
    public BufferedImage getPageImage(int pageIndex, int dpi) throws PDFException {
        PDDocument document = null;
        try {
            document = PDDocument.load(file);
            if (document.isEncrypted()) {
                try {
                    document.decrypt(password == null ? "" : password);
                } catch (Exception e) {
                    throw new PDFPermissionException("The document is encrypted: " + e.getMessage());
                }
            }
            PDPage page = (PDPage) document.getDocumentCatalog().getAllPages().get(pageIndex);
            return page.convertToImage(BufferedImage.TYPE_INT_RGB, dpi);
        } catch (IOException e) {
            throw new PDFException("Could not render page " + pageIndex + " of " + file, e);
        } catch (IndexOutOfBoundsException e) {
            throw new PDFException("No page " + pageIndex + " in " + file, e);
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    // the page is rendered already
                }
            }
        }
    }
}
