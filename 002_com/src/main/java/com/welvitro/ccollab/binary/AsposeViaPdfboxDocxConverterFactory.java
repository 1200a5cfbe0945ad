/*
 * Picks out Word documents and builds converters that turn them into a temporary PDF, which the
 * PDFBinaryFileConverter base then reads for page text and page images. apply accepts a version
 * only when document diff is enabled, its source is not PRINTED, and its path ends in doc or docx
 * in any letter case. The returned converter converts on the first getPDFFile call, retries once
 * on failure, caches the PDF file and deletes it on close. Warnings raised during conversion go to
 * a callback created for each attempt, which logs each distinct message once.
 */
package com.welvitro.ccollab.binary;

import com.aspose.words.Document;
import com.aspose.words.IWarningCallback;
import com.aspose.words.License;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.WarningInfo;
import com.aspose.words.WarningSource;
import com.aspose.words.WarningType;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.util.ConstantNameLookup;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts DOC/DOCX files to PDF using Aspose Words. The text of the PDF is then extracted using PDFBox, and the
 * pages are rendered using JPDFImages.
 */
public class AsposeViaPdfboxDocxConverterFactory implements IBinaryFileConverterFactory {
    private static final Log LOG = LogFactory.getLog(AsposeViaPdfboxDocxConverterFactory.class);
    /**
     * These lookups turn the integer warning type and source codes into constant names for log
     * messages.
     */
    private static final ConstantNameLookup WARNING_TYPE_NAME_LOOKUP = new ConstantNameLookup(WarningType.class);
    private static final ConstantNameLookup WARNING_SOURCE_NAME_LOOKUP = new ConstantNameLookup(WarningSource.class);

    /**
     * Set by the static block below, and left null when the license could not be loaded.
     */
    static License license = null;

    static {
        try {
            InputStream licenseStream = AsposeViaPdfboxDocxConverterFactory.class.getResourceAsStream("Aspose.Words.properties");
            license = new License();
            license.setLicense(licenseStream);
            LOG.debug(license);
        }
        catch (Exception e) {
            LOG.warn("Failed to load DOCX conversion license", e);
            // continue onward
            license = null;
        }
    }

    /**
     * The feature flag is checked first, so no path work happens when document diff is off.
     * Example: "Report.DOCX" passes, while "notes.docx.zip" fails because its extension is "zip".
     */
    public boolean apply(Version input) {
        if (!Product.getFeatures().supportsDocumentDiff()) {
            return false;
        }

        if (input.getFileSource().equals(FileSource.PRINTED)) {
            return false;
        }

        String extension = FilenameUtils.getExtension(input.getFilePath());
        return "doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension);
    }

    /**
     * The true flag makes the search cover the whole tree, so all such nodes are cleared before
     * saving and none of that data reaches the PDF.
     */
    private void stripTrackChangesData(Document doc) {
        // node type 19: tracked-change data
        doc.getChildNodes(19, true).clear();
    }

    /**
     * The docx file must still exist at the first page request, because conversion only happens
     * then.
     */
    public IBinaryFileConverter createConverter(final File docxFile) {
        return new PDFBinaryFileConverter() {
            // Null until a conversion succeeds; the file belongs to this converter and is deleted
            // in close.
            private File pdfFile;

            // Each attempt gets a new temp file and a new warning callback. On failure, the temp
            // file is deleted before the exception is rethrown.
            private File convertToPdf() throws Exception {
                PdfSaveOptions saveOptions = new PdfSaveOptions();
                saveOptions.setWarningCallback(new WarningCallback());
                File converted = File.createTempFile("aspdf-", ".pdf");
                try {
                    Document doc = new Document(docxFile.getAbsolutePath());
                    stripTrackChangesData(doc);
                    doc.save(converted.getAbsolutePath(), saveOptions);
                }
                catch (Exception e) {
                    converted.delete();
                    throw e;
                }
                return converted;
            }

            // At most two attempts are made here; a second failure propagates to getPDFFile, which
            // wraps it.
            private File convertWithRetry() throws Exception {
                File converted = null;
                try {
                    converted = convertToPdf();
                }
                catch (Exception e) {
                    LOG.warn("Exception caught while converting document to PDF, retrying once.", e);
                    converted = convertToPdf();
                }
                return converted;
            }

            @Override
            protected File getPDFFile() throws BinaryFileConversionException {
                // A failed conversion leaves pdfFile null, so the next call starts a fresh pair of
                // attempts.
                if (pdfFile == null) {
                    try {
                        pdfFile = convertWithRetry();
                    }
                    catch (Exception e) {
                        throw new BinaryFileConversionException("exception caught while converting document to PDF", e);
                    }
                }

                return pdfFile;
            }

            @Override
            public void close() {
                // The base is closed first, which releases the loaded PDF before the file beneath
                // it is deleted.
                super.close();
                if (pdfFile != null) {
                    pdfFile.delete();
                }
            }
        };
    }

    public String getConverterName() {
        return "Aspose via Pdfbox and JPDFImages";
    }

    public boolean isScalable() {
        return true;
    }

    /**
     * Deduplicates on the full formatted text, so a warning that a document triggers many times is
     * logged once per attempt.
     */
    private static final class WarningCallback implements IWarningCallback {
        private Set<String> loggedWarnings;

        public void warning(WarningInfo warningInfo) {
            int type = warningInfo.getWarningType();
            int source = warningInfo.getSource();
            String description = warningInfo.getDescription();
            String typeName = WARNING_TYPE_NAME_LOOKUP.getConstantName(type);
            String sourceName = WARNING_SOURCE_NAME_LOOKUP.getConstantName(source);
            String message = new StringBuilder()
                    .append("Warning rendering document\nType: ").append(typeName).append("\n")
                    .append("Source: ").append(sourceName).append("\n")
                    .append("Description: ").append(description).toString();
            if (loggedWarnings == null) {
                loggedWarnings = Sets.newHashSet();
            }
            // add returns false for a message already seen, so repeats stop here before any
            // logging.
            if (!loggedWarnings.add(message)) {
                return;
            }

            // font-related warning type
            if (type == 131072) {
                // Only font warnings reach warn level, with a hint appended to the message.
                message += "\n\nYou can avoid this warning by installing the necessary font on your server machine.";
                LOG.warn(message);
            }
            else {
                // All other warning types are logged at debug level only.
                LOG.debug(message);
            }
        }
    }
}
