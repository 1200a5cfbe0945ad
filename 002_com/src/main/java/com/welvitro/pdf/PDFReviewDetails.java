/*
 * Builds a landscape PDF report for one code review and returns it as a temporary file.
 * computePdfFile opens the document and writes the sections in a fixed order: overview,
 * participants, defect log, materials summary, materials detail, conversations and per-file
 * activity. Each private method appends a heading and one or more PdfPTable tables built from the
 * review, its ReviewSummary and its chat threads. The summary is fetched once in the constructor
 * and read by several sections. currentUser is handed to the date columns, which format the
 * timestamps. Column objects from the html table package supply header titles and cell content,
 * while PDFUtility creates the document, headings and cells.
 */
package com.welvitro.pdf;

import com.google.common.base.Joiner;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.welvitro.ccollab.controllers.ReviewDetailReport;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnDefectId;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.WordUtils;

/**
 * Each instance is tied to one review and one viewing user; each call to computePdfFile creates
 * and fills a new temp file.
 */
public class PDFReviewDetails {
    private Review review;
    /**
     * Computed once from the review's engine; it stays null when the review is null, and
     * computePdfFile rejects that case before any section reads it.
     */
    private ReviewSummary summary;
    /**
     * Used only for the null check in computePdfFile and as the argument to every date/time column
     * this class creates.
     */
    private User currentUser;

    public PDFReviewDetails(Review review, User currentUser) {
        this.review = review;
        this.currentUser = currentUser;
        // A null review is accepted here so construction cannot fail on it; the check is deferred
        // to computePdfFile.
        if(review != null) {
            summary = review.getEngine().reviewGetSummary(review);
        }
    }

    public File computePdfFile() throws Exception {
        // Both values are needed: the temp file name uses the review id, and the date columns take
        // the user.
        if (review == null || currentUser == null)
            throw new Exception("Review or currentUser is null");
        // The file is created before anything is written and is returned to the caller; nothing
        // here deletes it.
        File reviewDetailsFile = PathUtils.createTempFile("review-detail", review.getId().toString());
        // The stream is closed by try-with-resources only after document.close() has finished the
        // PDF. If a section throws, the stream is still closed, but the exception propagates and
        // no file is returned.
        try (FileOutputStream fos = new FileOutputStream(reviewDetailsFile)){
            Document document = PDFUtility.openLandscapeDocument(fos, new Color(114, 194, 236, 0));

            document.add(PDFUtility.createH1Text("Review Detail Report"));
            // Each call appends to the same document in sequence, so the order of these calls is
            // the order of the sections in the PDF.
            computeOverview(document);

            computeParticipants(document);
            computeDefectsLong(document);
            computeMaterialsSummary(document);
            computeMaterialsLong(document);
            computeCommentsLong(document);
            computeFileActivity(document);
            document.close();
        }
        return reviewDetailsFile;
    }

    private void computeFileActivity(Document document) throws DocumentException {
        // With no versions at all, even the heading is skipped. A review whose versions all lack
        // recorded actions still gets the heading but no tables.
        if (review.getAllVersions().size() == 0)
            return;

        document.add(PDFUtility.createH2Text("Overall File Activity"));

        List<Version> versions = review.getAllVersions();
        // Sorting by file path puts all versions of one path next to each other, which the upload
        // numbering below relies on.
        Collections.sort(versions, Version.BY_FILEPATH_COMPARATOR);
        // filePath and vCount carry state across iterations so that consecutive uploaded versions
        // of the same path can be numbered.
        String filePath = null;
        int vCount = 0;
        IDataColumn participantColumn = new DataColumnUser("Participant");
        IDataColumn fileOpenedOnColumn = new DataColumnDateTime("File opened on", currentUser);
        for (Version v : versions) {
            // Versions nobody opened are skipped before the numbering step, so v.N counts only
            // versions that appear in the report.
            if (v.findAllUserVersionActions().isEmpty())
                continue;
            StringBuilder builder = new StringBuilder();
            builder.append(v.getFilePath());
            builder.append(" (");
            // Uploaded files have no SCM revision, so they are labelled by their position among
            // consecutive uploads of the same path. For example, three opened uploads of a.c
            // become "a.c (v.1 uploaded)", "v.2" and "v.3", and a new path restarts at 1.
            if ("unversioned".equals(v.getScmVersion())) {
                if (filePath != null && filePath.equals(v.getFilePath()))
                    vCount++;
                else {
                    filePath = v.getFilePath();
                    vCount = 1;
                }
                builder.append("v.");
                builder.append(vCount);
                builder.append(" uploaded");
            } else {
                // Versioned files are labelled with the SCM provider and the changelist identifier
                // instead of an upload number.
                Changelist c = v.getChangelist();
                builder.append(c.getScm().getProvider());
                builder.append(" ");
                builder.append(c.getScmIdentifier());
            }
            builder.append(")");
            String title = builder.toString();
            document.add(PDFUtility.createH2Text(title));
            // Two columns with relative widths 20/80, and one row per recorded open of this
            // version.
            PdfPTable pdfPTable = new PdfPTable(2);
            pdfPTable.setWidthPercentage(100);
            pdfPTable.setWidths(new int[]{20,80});
            pdfPTable.addCell(PDFUtility.createHeaderCell(participantColumn.getTitle(), 0));
            pdfPTable.addCell(PDFUtility.createHeaderCell(fileOpenedOnColumn.getTitle(), 0));
            for (UserVersionAction userVersionAction : v.findAllUserVersionActions()) {
                pdfPTable.addCell(PDFUtility.createCell(participantColumn.getContent(userVersionAction.getUser())));
                pdfPTable.addCell(PDFUtility.createCell(fileOpenedOnColumn.getContent(userVersionAction.getActionDate())));
            }
            document.add(pdfPTable);
        }
    }

    private void computeCommentsLong(Document document) throws DocumentException {
        List<Version> mostRecentVersions = review.getMostRecentVersions();
        // A set of the latest versions gives a cheap membership check for every thread in the loop
        // below.
        HashSet<Version> mostRecentVersionSet = new HashSet<Version>(mostRecentVersions);

        List<ChatThread> threadList = review.getConversations().getAllThreads(true);
        // Threads are ordered by version so that conversations on the same file appear together.
        Collections.sort(threadList, ChatThread.BY_VERSION_COMPARATOR);

        IDataColumn participantColumn = new DataColumnUser("Participant");
        IDataColumn textColumn = new DataColumnFormatted("Text");
        IDataColumn createdOnColumn = new DataColumnDateTime("Created On", currentUser);
        IDataColumn versionColumn = new DataColumnFormatted("Version");

        for (ChatThread ct : threadList) {
            Version version = ct.getVersion();
            // Threads tied to an older version are dropped. Threads with no version, such as the
            // review-wide conversation, are kept.
            if (ct.getVersion() != null && !mostRecentVersionSet.contains(version)) {
                continue;
            }
            final String title;
            if (ct.isOverall()) {
                title = "Overall Review Conversation";
            } else {
                String pathHtml = ct.getLogicalVersion().getHistory().getFilePath();
                // Inside this switch, continue applies to the enclosing for loop, so annotation
                // threads produce no heading or table here. Their last comment appears in the
                // Annotation column of Materials Detail.
                switch (ct.getLocator().getType()) {
                    case ANNOTATION:
                        continue;
                    case OVERALL:
                        pathHtml = pathHtml + " (Overall File Conversation)";
                        break;
                    default:
                        pathHtml = pathHtml + " (" + ct.getLocator() + ")";
                        break;
                }
                title = pathHtml;
            }
            document.add(PDFUtility.createH2Text(title));
            // Review-wide threads get three columns (15/70/15); file threads add a fourth Version
            // column (15/45/15/25). The header and row code below branch on the same isOverall
            // test.
            PdfPTable pdfPTable = new PdfPTable(ct.isOverall() ? 3 : 4);
            pdfPTable.setWidthPercentage(100);
            if (!ct.isOverall()) {
                pdfPTable.setWidths(new int[]{15,45,15,25});
            } else {
                pdfPTable.setWidths(new int[]{15,70,15});
            }
            pdfPTable.addCell(PDFUtility.createHeaderCell(participantColumn.getTitle(), 0));
            pdfPTable.addCell(PDFUtility.createHeaderCell(textColumn.getTitle(), 0));
            pdfPTable.addCell(PDFUtility.createHeaderCell(createdOnColumn.getTitle(), 0));
            if (!ct.isOverall()) {
                pdfPTable.addCell(PDFUtility.createHeaderCell(versionColumn.getTitle(), 0));
            }
            // Only comment types marked visible produce rows. The table is added only if at least
            // one row was written, while the heading has already been added above.
            int numSignificantComments = 0;
            for (Comment comment : ct.getComments()) {
                CommentType commentType = comment.getType();
                if (!commentType.isVisible())
                    continue;
                ++numSignificantComments;
                pdfPTable.addCell(PDFUtility.createCell(participantColumn.getContent(comment.getCreator())));
                pdfPTable.addCell(PDFUtility.createCell(textColumn.getContent(comment.getText())));
                pdfPTable.addCell(PDFUtility.createCell(createdOnColumn.getContent(comment.getCreationDate())));
                if (!ct.isOverall()) {
                    // The version cell uses the thread's origin version, so every row of one
                    // thread shows the same value.
                    pdfPTable.addCell(PDFUtility.createCell(versionColumn.getContent(ReviewDetailReport.getVersionColumnData(ct.getOriginVersion()))));
                }
            }
            if (numSignificantComments != 0) {
                document.add(pdfPTable);
            }
        }
    }

    private void computeMaterialsLong(Document document) throws DocumentException {
        // Materials details
        document.add(PDFUtility.createH2Text("Materials Detail"));

        // Most columns here use DataColumnPath whatever their content. The defects column title is
        // the configured plural defect label, capitalized.
        IDataColumn pathColumn = new DataColumnPath("Path");
        IDataColumn versionColumn = new DataColumnPath("Version");
        IDataColumn annotationColumn = new DataColumnPath("Annotation");
        IDataColumn locColumn = new DataColumnPath("LOC");
        IDataColumn locChangedColumn = new DataColumnPath("LOC Changed");
        IDataColumn commentsColumn = new DataColumnPath("# Comments");
        IDataColumn defectsColumn = new DataColumnFormatted(WordUtils.capitalize(review.getEngine().getSystemGlobals().getDefectsLabelPlural()));

        // Seven columns, with the path column slightly wider than the other six (16 versus 14).
        PdfPTable pdfPTable = new PdfPTable(7);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.setWidths(new int[]{16,14,14,14,14,14,14});
        pdfPTable.addCell(PDFUtility.createHeaderCell(pathColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(versionColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(annotationColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(locColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(locChangedColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(commentsColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(defectsColumn.getTitle(), 0));

        ChatThreadSet ct = review.getConversations();
        // One row per most recent version; older versions of a file are not listed in this table.
        for (Version version : review.getMostRecentVersions()) {
            int numComments = 0;
            String annotation = null;
            // The review-wide defect count only sizes the list. The list holds the names of
            // defects found on this version's threads.
            ArrayList<String> defects = new ArrayList<String>(summary.getNumDefects());
            // Comments are summed over all threads on this version, counting only types included
            // in the metrics summary. For example, 2 counted comments in one thread and 1 in
            // another give 3.
            for (ChatThread thread : ct.getThreadsForVersion(version)) {
                int count = 0;
                for (Comment comment : thread.getComments()) {
                    if (comment.getType().isCountedInMetricsSummary())
                        ++count;
                }
                numComments += count;
                for (Defect defect : thread.getDefects()) {
                    defects.add(defect.getName());
                }
                // For annotation threads, the text of the last comment is kept. If several
                // annotation threads have comments, the one visited last wins.
                if (thread.isAnnotation()) {
                    List<Comment> comments = thread.getComments();
                    if (!SmartBearUtils.isEmpty(comments))
                        annotation = thread.getComments().get(comments.size() - 1).getText();
                }
            }
            IFileMetrics metrics = version.getMetrics();
            pdfPTable.addCell(PDFUtility.createCell(pathColumn.getContent(version.getFilePath())));
            pdfPTable.addCell(PDFUtility.createCell(versionColumn.getContent(version.getScmVersion())));
            pdfPTable.addCell(PDFUtility.createCell(annotationColumn.getContent(annotation == null ? "" : annotation)));
            // Files without metrics show N/A in both LOC columns rather than zero.
            pdfPTable.addCell(PDFUtility.createCell(locColumn.getContent(metrics == null ? "N/A" : metrics.getLines())));
            pdfPTable.addCell(PDFUtility.createCell(locChangedColumn.getContent(metrics == null ? "N/A" : metrics.getLinesAffected())));
            pdfPTable.addCell(PDFUtility.createCell(commentsColumn.getContent(numComments)));
            // Defect names are joined with ", " and null names are skipped; an empty list yields
            // an empty cell.
            pdfPTable.addCell(PDFUtility.createCell(defectsColumn.getContent(Joiner.on(", ").skipNulls().join(defects))));

        }
        // The table is added even when there are no recent versions, which leaves only the header
        // row.
        document.add(pdfPTable);
    }

    private void computeMaterialsSummary(Document document) throws DocumentException {
        // Rates and densities appear in the summary tables only when metric collection is enabled
        // globally.
        boolean showMetrics = review.getEngine().getSystemGlobals().getCollectMetrics();

        // Metrics collection summary
        document.add(PDFUtility.createH2Text("Materials Summary"));
        // Called twice: allFiles false selects the current-version counts, and true selects totals
        // across every version.
        computeMaterailsMetrics(document, showMetrics, false, "Most recent versions of each file");
        computeMaterailsMetrics(document, showMetrics, true, "All versions of each file");
    }

    private void computeMaterailsMetrics(Document document, boolean showMetrics, boolean allFiles, String sectionTitle) throws DocumentException {

        SystemGlobals sg = review.getEngine().getSystemGlobals();
        String upperCaseSingularDefectLabel = WordUtils.capitalize(sg.getDefectLabelSingular());
        String defectLabel = sg.getDefectsLabelPlural();

        // Ten equal columns hold five label/value pairs per row. columnCount tracks the filled
        // cells so the last row can be padded.
        PdfPTable pdfPTable = new PdfPTable(10);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.setWidths(new int[]{10,10,10,10,10,10,10,10,10,10});
        int columnCount = 0;

        // The section title spans all ten columns, filling the first row by itself, so it is not
        // added to columnCount.
        PdfPCell pdfPCell = PDFUtility.createCell(PDFUtility.createH2Text(sectionTitle));
        pdfPCell.setColspan(10);
        pdfPTable.addCell(pdfPCell);

        IDataColumn numFilesColumn = new DataColumnNumeric("Num Files");
        // Each addKeyValueCell call is counted as two columns, one for the label and one for the
        // value.
        PDFUtility.addKeyValueCell(pdfPTable, numFilesColumn, allFiles ? summary.getNumTotalVersions() : summary.getNumCurrentVersions());
        columnCount += 2;
        IDataColumn numCodeFilesColumn = new DataColumnNumeric("Num Code Files");
        PDFUtility.addKeyValueCell(pdfPTable, numCodeFilesColumn, allFiles ? summary.getNumCodeVersions() : summary.getNumCurrentCodeVersions());
        columnCount += 2;
        // Document, URL and page entries depend on product features, so the number of pairs
        // varies. Every conditional add must also raise columnCount by 2, or the padding below
        // will be wrong.
        if (Product.getFeatures().supportsDocumentReview()) {
            IDataColumn numDocsColumn = new DataColumnNumeric("Num Documents");
            PDFUtility.addKeyValueCell(pdfPTable, numDocsColumn, allFiles ? summary.getNumDocumentVersions() : summary.getNumCurrentDocumentVersions());
            columnCount += 2;
        }
        IDataColumn numImagesColumn = new DataColumnNumeric("Num Images");
        PDFUtility.addKeyValueCell(pdfPTable, numImagesColumn, allFiles ? summary.getNumImageVersions() : summary.getNumCurrentImageVersions());
        columnCount += 2;

        if (Product.getFeatures().supportsDocumentReview()) {
            IDataColumn numUrlsColumn = new DataColumnNumeric("Num URLs");
            PDFUtility.addKeyValueCell(pdfPTable, numUrlsColumn, allFiles ? summary.getNumUrlVersions() : summary.getNumCurrentUrlVersions());
            columnCount += 2;
        }

        IDataColumn numOtherBinariesColumn = new DataColumnNumeric("Num Other Binaries");
        PDFUtility.addKeyValueCell(pdfPTable, numOtherBinariesColumn, allFiles ? summary.getNumBinaryVersions() : summary.getNumCurrentBinaryVersions());
        columnCount += 2;
        IDataColumn numChangelistsColumn = new DataColumnNumeric("Num Changelists");
        // The changelist count does not depend on allFiles, so both tables show the same value.
        PDFUtility.addKeyValueCell(pdfPTable, numChangelistsColumn, summary.getNumCurrentChangelists());
        columnCount += 2;
        IDataColumn locUploadedColumn = new DataColumnNumeric("LOC (Uploaded)");
        PDFUtility.addKeyValueCell(pdfPTable, locUploadedColumn, summary.getLocTotal(allFiles));
        columnCount += 2;
        IDataColumn locChangedColumn = new DataColumnNumeric("LOC (Changed)");
        PDFUtility.addKeyValueCell(pdfPTable, locChangedColumn, summary.getLocChanged(allFiles));
        columnCount += 2;
        if (Product.getFeatures().supportsDocumentReview()) {
            IDataColumn docPagesColumn = new DataColumnNumeric("Document Pages");
            PDFUtility.addKeyValueCell(pdfPTable, docPagesColumn, summary.getPages(allFiles));
            columnCount += 2;
        }
        if (showMetrics) {
            DataColumn inspectionRateColumn = new DataColumnNumeric("Inspection Rate (Uploaded)");
            // Long.MAX_VALUE marks a rate that cannot be computed and is shown as "N/A LOC/hr";
            // otherwise a value of 250 reads "250 LOC/hr".
            long ir = summary.getLocTotalPerManHour(allFiles);
            PDFUtility.addKeyValueCell(pdfPTable, inspectionRateColumn, (ir == Long.MAX_VALUE ? "N/A" : ir) + " LOC/hr");
            columnCount += 2;

            DataColumn inspectionRateChangedColumn = new DataColumnNumeric("Inspection Rate (Changed)");
            ir = summary.getLocChangedPerManHour(allFiles);
            PDFUtility.addKeyValueCell(pdfPTable, inspectionRateChangedColumn, (ir == Long.MAX_VALUE ? "N/A" : ir) + " LOC/hr");
            columnCount += 2;

            if (Product.getFeatures().supportsDocumentReview()) {
                DataColumn docInspectionRateColumn = new DataColumnNumeric("Document Inspection Rate");
                PDFUtility.addKeyValueCell(pdfPTable, docInspectionRateColumn, ReviewDetailReport.formatDouble(summary.getPagesPerManHour(allFiles)) + " "
                        + " pages/hr");
                columnCount += 2;
            }

            DataColumn imageInspectionRateColumn = new DataColumnNumeric("Image Inspection Rate");
            PDFUtility.addKeyValueCell(pdfPTable, imageInspectionRateColumn, ReviewDetailReport.formatDouble(summary.getImagesPerManHour(allFiles)) + " "
                    + " images/hr");
            columnCount += 2;

            if (Product.getFeatures().supportsAttachUrl()) {
                DataColumn urlInspectionRateColumn = new DataColumnNumeric("URL Inspection Rate");
                PDFUtility.addKeyValueCell(pdfPTable, urlInspectionRateColumn, ReviewDetailReport.formatDouble(summary.getUrlsPerManHour(allFiles)) + " "
                        + " urls/hr");
                columnCount += 2;
            }

            DataColumn binaryInspectionRateColumn = new DataColumnNumeric("Binary Inspection Rate");
            PDFUtility.addKeyValueCell(pdfPTable, binaryInspectionRateColumn, ReviewDetailReport.formatDouble(summary.getBinariesPerManHour(allFiles)) + " "
                    + " binaries/hr");
            columnCount += 2;


            // Density titles use the capitalized singular defect label, and the unit uses the
            // plural label as configured, followed by /kLOC, /page, /image, /URL or /file.
            DataColumn codeDensityUploadedColumn = new DataColumnNumeric("Code " + upperCaseSingularDefectLabel + " Density (Uploaded)");
            PDFUtility.addKeyValueCell(pdfPTable, codeDensityUploadedColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerKLocTotal(allFiles)) + " " + defectLabel + "/kLOC");
            columnCount += 2;
            DataColumn codeDensityChangedColumn = new DataColumnNumeric("Code " + upperCaseSingularDefectLabel + " Density (Changed)");
            PDFUtility.addKeyValueCell(pdfPTable, codeDensityChangedColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerKLocChanged(allFiles)) + " " + defectLabel + "/kLOC");
            columnCount += 2;
            if (Product.getFeatures().supportsDocumentReview()) {
                DataColumn codeDensityColumn = new DataColumnNumeric("Document " + upperCaseSingularDefectLabel + " Density");
                PDFUtility.addKeyValueCell(pdfPTable, codeDensityColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerDocumentPage(allFiles)) + " " + defectLabel + "/page");
                columnCount += 2;
            }
            DataColumn imageDensityColumn = new DataColumnNumeric("Image " + upperCaseSingularDefectLabel + " Density");
            PDFUtility.addKeyValueCell(pdfPTable, imageDensityColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerImage(allFiles)) + " " + defectLabel + "/image");
            columnCount += 2;
            if (Product.getFeatures().supportsAttachUrl()) {
                DataColumn urlDensityColumn = new DataColumnNumeric("URL " + upperCaseSingularDefectLabel + " Density");
                PDFUtility.addKeyValueCell(pdfPTable, urlDensityColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerURL(allFiles)) + " " + defectLabel + "/URL");
                columnCount += 2;
            }
            DataColumn binaryFileDensityColumn = new DataColumnNumeric("Binary File " + upperCaseSingularDefectLabel + " Density");
            PDFUtility.addKeyValueCell(pdfPTable, binaryFileDensityColumn, ReviewDetailReport.formatDouble(summary.getDefectsPerBinaryFile(allFiles)) + " " + defectLabel + "/file");
            columnCount += 2;
        }

        // Pad the last row so the table stays aligned
        int colSpan = 10 - columnCount % 10;
        // Without metrics or document review, seven pairs fill 14 columns: 14 % 10 = 4, so a
        // 6-column blank cell completes the row. When the count is a multiple of 10, colSpan comes
        // out as 10 and no pad is added.
        if (colSpan != 10) {
            pdfPCell = PDFUtility.createCell("");
            pdfPCell.setColspan(colSpan);
            pdfPTable.addCell(pdfPCell);
        }
        document.add(pdfPTable);
    }

    private void computeDefectsLong(Document document) throws DocumentException {
        // The user-defined field descriptions decide how many extra columns the log has. They come
        // from the review's defect field defaults, not from any one defect.
        List<MetaDataDescription> defectFields = Defect.getUserDefinedFieldDefaults(review).getFields();

        document.add(PDFUtility.createH2Text(WordUtils.capitalize(review.getEngine().getSystemGlobals().getDefectLabelSingular()) + " Log"));
        IDataColumn idColumn = new DataColumnDefectId("ID");
        IDataColumn creatorColumn = new DataColumnUser("Creator");
        IDataColumn fileColumn = new DataColumnPath("File");
        IDataColumn locationColumn = new DataColumnFormatted("Location");
        IDataColumn textColumn = new DataColumnFormatted("Text");
        // Five fixed columns (ID, Creator, File, Location, Text) plus one per user-defined field.
        // No widths are set, so the columns share the width equally.
        int numColumns = 5;
        List<IDataColumn> metaDataColumnList = new ArrayList<IDataColumn>();
        for (MetaDataDescription metaDataDescription : defectFields) {
            ++numColumns;
            metaDataColumnList.add(new DataColumn(metaDataDescription.getTitle()));
        }
        PdfPTable pdfPTable = new PdfPTable(numColumns);
        pdfPTable.setWidthPercentage(100);
        // The header puts the user-defined fields between Location and Text; the row loop below
        // adds its cells in the same order.
        pdfPTable.addCell(PDFUtility.createHeaderCell(idColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(creatorColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(fileColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(locationColumn.getTitle(), 0));

        for (IDataColumn dataColumn : metaDataColumnList) {
            pdfPTable.addCell(PDFUtility.createHeaderCell(dataColumn.getTitle(), 0));
        }
        pdfPTable.addCell(PDFUtility.createHeaderCell(textColumn.getTitle(), 0));

        // One row per defect in the summary's defect list.
        for (Defect defect : summary.getDefects()) {
            pdfPTable.addCell(PDFUtility.createCell(idColumn.getContent(defect.getId())));
            pdfPTable.addCell(PDFUtility.createCell(creatorColumn.getContent(defect.getCreator())));
            // Defects not attached to a file version show [Overall] in the File column.
            pdfPTable.addCell(PDFUtility.createCell(fileColumn.getContent(defect.getVersion() == null ? "[Overall]" : defect.getVersion().getFilePath())));
            // OverallLocator.INSTANCE is compared by identity to detect review- or file-wide
            // defects. Other locators are shown by their own toString text.
            pdfPTable.addCell(PDFUtility.createCell(locationColumn.getContent(defect.getLocator() == OverallLocator.INSTANCE ? "[Overall]" : defect.getLocator().toString())));
            // In row mode, computeMetaData adds one plain cell per field of a known type, filling
            // the columns between Location and Text.
            computeMetaData(pdfPTable, defect.getUserDefinedFields(), false);
            pdfPTable.addCell(PDFUtility.createCell(textColumn.getContent(defect.getText())));
        }
        document.add(pdfPTable);
    }

    private void computeParticipants(Document document) throws DocumentException {
        // This method fetches its own summary rather than reading the field; the result supplies
        // the assignment list and the per-assignment times.
        ReviewSummary summary = review.getEngine().reviewGetSummary(review);
        boolean showMetrics = review.getEngine().getSystemGlobals().getCollectMetrics();
        // Signature status appears only after the review is completed, and only when electronic
        // signatures are enabled.
        boolean showSignatureStatus = review.getPhase() == Phase.COMPLETED
                && review.getEngine().getSystemGlobals().getEnableESigs();
        List<MetaDataDescription> pcFields = review.getTemplate().getParticipantFieldDescriptions(true);

        // Participants Section
        document.add(PDFUtility.createH2Text("Participants"));
        IDataColumn nameColumn = new DataColumn("Name");
        IDataColumn roleColumn = new DataColumn("Role");
        IDataColumn stateColumn = new DataColumn("State");
        IDataColumn personHoursColumn = new DataColumnAge("Person-Hours");
        IDataColumn signatureStatusColumn = new DataColumn("Signature Status");
        // Three fixed columns, plus Person-Hours with metrics, plus Signature Status, plus one per
        // participant field. For example, metrics on, signatures off and two fields give 6
        // columns.
        int numColumns = 3;
        if(showMetrics) {
            numColumns++;
        }
        if (showSignatureStatus) {
            numColumns++;
        }
        List<IDataColumn> metaDatacolumnList = new ArrayList<IDataColumn>();
        for (MetaDataDescription metaDataDescription : pcFields) {
            ++numColumns;
            metaDatacolumnList.add(new DataColumn(metaDataDescription.getTitle()));
        }
        PdfPTable pdfPTable = new PdfPTable(numColumns);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.addCell(PDFUtility.createHeaderCell(nameColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(roleColumn.getTitle(), 0));
        pdfPTable.addCell(PDFUtility.createHeaderCell(stateColumn.getTitle(), 0));
        if(showMetrics) {
            pdfPTable.addCell(PDFUtility.createHeaderCell(personHoursColumn.getTitle(), 0));
        }
        if (showSignatureStatus) {
            pdfPTable.addCell(PDFUtility.createHeaderCell(signatureStatusColumn.getTitle(), 0));
        }
        for (IDataColumn dataColumn : metaDatacolumnList) {
            pdfPTable.addCell(PDFUtility.createHeaderCell(dataColumn.getTitle(), 0));
        }
        Assignment[] assigns = summary.getAssignments();
        // manMsByAssignment is read with the same index as assigns, so the two arrays must line up
        // one to one.
        long[] manMsByAssignment = summary.getManMsByAssignment();
        MetaDataObject pcFieldValues = review.getParticipantFields();

        for (int assignmentIndex = 0; assignmentIndex < assigns.length; ++assignmentIndex) {
            Assignment assign = assigns[assignmentIndex];
            long manMs = manMsByAssignment[assignmentIndex];
            pdfPTable.addCell(PDFUtility.createCell(nameColumn.getContent(assign.getUser().getDisplayName())));
            pdfPTable.addCell(PDFUtility.createCell(roleColumn.getContent(assign.getRole().getDisplayName())));
            pdfPTable.addCell(PDFUtility.createCell(stateColumn.getContent(assign.getState().getShortDescription())));
            // The conditional cells here follow the same tests and order as the header cells
            // above, so each row keeps numColumns cells.
            if(showMetrics) {
                pdfPTable.addCell(PDFUtility.createCell(personHoursColumn.getContent(manMs)));
            }
            if (showSignatureStatus) {
                // Roles not required to sign get a fixed note instead of a status, which keeps the
                // column filled on every row.
                if (SystemGlobals.isRequiredToSign(review.getEngine(), assign.getRole())) {
                    pdfPTable.addCell(PDFUtility.createCell(signatureStatusColumn.getContent(assign.getSignatureStatus().getDisplayName())));
                } else {
                    pdfPTable.addCell(PDFUtility.createCell("(Role not required to sign)"));
                }
            }
            for (int pcFieldIndex = 0; pcFieldIndex < pcFields.size(); ++pcFieldIndex) {
                MetaDataDescription mdd = pcFields.get(pcFieldIndex);
                String key = mdd.getTitle();
                // The review-wide value of the field is looked up and passed as the default when
                // building this participant's display string, with ", " between multiple values.
                String defValue = pcFieldValues.getObjectAsString(null, key);
                String value = pcFieldValues.getPerUserDisplayString(key, defValue, ", ", assign.getUser());
                // metaDatacolumnList was filled in pcFields order, so the same index picks the
                // matching column.
                pdfPTable.addCell(PDFUtility.createCell(metaDatacolumnList.get(pcFieldIndex).getContent(value)));
            }
        }
        document.add(pdfPTable);
    }

    private void computeOverview(Document document) throws DocumentException {
        boolean showMetrics = review.getEngine().getSystemGlobals().getCollectMetrics();
        // Overview section

        document.add(PDFUtility.createH2Text("Overview"));
        // Four equal columns hold two label/value pairs per row.
        PdfPTable pdfPTable = new PdfPTable(4);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.setWidths(new int[]{25,25,25,25});
        IDataColumn idColumn = new DataColumnNumeric("ID");
        PDFUtility.addKeyValueCell(pdfPTable, idColumn, review.getId());
        IDataColumn statusColumn = new DataColumn("Status");
        // Status shows the custom name configured for the review's current phase rather than the
        // raw phase.
        PDFUtility.addKeyValueCell(pdfPTable, statusColumn, DataModelUtils.getCustomName(review.getPhase(), review.getEngine()));
        IDataColumn titleColumn = new DataColumnFormatted("Title");
        PDFUtility.addKeyValueCell(pdfPTable, titleColumn, review.getTitle());
        IDataColumn creatorColumn = new DataColumnUser("Creator:");
        PDFUtility.addKeyValueCell(pdfPTable, creatorColumn, review.getCreator());
        IDataColumn createdOnColumn = new DataColumnDateTime("Created On", currentUser);
        PDFUtility.addKeyValueCell(pdfPTable, createdOnColumn, review.getCreationDate());
        IDataColumn finishedOnColumn = new DataColumnDateTime("Finished on", currentUser);
        // "Finished on" is the summary's last activity date, so for a review still in progress it
        // shows the latest activity so far.
        PDFUtility.addKeyValueCell(pdfPTable, finishedOnColumn, summary.getLastActivityDate());
        // Person time and the LOC and page figures appear only when metrics are collected;
        // wall-clock time is always shown.
        if (showMetrics) {
            IDataColumn totalPersonTimeColumn = new DataColumnAge("Total Person Time");
            PDFUtility.addKeyValueCell(pdfPTable, totalPersonTimeColumn, summary.getTotalActivityMs());
        }
        IDataColumn wallClockTimeColumn = new DataColumnAge("Wall-Clock Time");
        PDFUtility.addKeyValueCell(pdfPTable, wallClockTimeColumn, summary.getWallClockDurationMs());
        if (showMetrics) {
            IDataColumn totalReviewTimeColumn = new DataColumnAge("Total Reviewer Time");
            PDFUtility.addKeyValueCell(pdfPTable, totalReviewTimeColumn, summary.getReviewerActivityMs());
            IDataColumn locAllVersionsColumn = new DataColumnNumeric("LOC All Versions (Uploaded/Changed)");
            // Each LOC cell combines two numbers as uploaded/changed, for example 1200/340. This
            // pair covers all versions, and the next pair covers final versions only.
            PDFUtility.addKeyValueCell(pdfPTable, locAllVersionsColumn, summary.getLocTotal(true) + "/" + summary.getLocChanged(true));
            IDataColumn locFinalVersionsColumn = new DataColumnNumeric("LOC Final Versions (Uploaded/Changed)");
            PDFUtility.addKeyValueCell(pdfPTable, locFinalVersionsColumn, summary.getLocTotal(false) + "/" + summary.getLocChanged(false));
            IDataColumn docPagesAllColumn = new DataColumnNumeric("Document Pages (All)");
            PDFUtility.addKeyValueCell(pdfPTable, docPagesAllColumn, summary.getPages(true));
            IDataColumn docPagesFinalColumn = new DataColumnNumeric("Document Pages (Final)");
            PDFUtility.addKeyValueCell(pdfPTable, docPagesFinalColumn, summary.getPages(false));
        }
        IDataColumn numberDefectsColumn = new DataColumnNumeric("Number of Defects");
        PDFUtility.addKeyValueCell(pdfPTable, numberDefectsColumn, summary.getNumDefects());
        IDataColumn numberCommentsColumn = new DataColumnNumeric("Number of Comments");
        PDFUtility.addKeyValueCell(pdfPTable, numberCommentsColumn, summary.getNumComments());
        // The review's custom fields are appended as further label/value pairs in the same table.
        computeMetaData(pdfPTable, review.getUserDefinedFields(), true);
        // Pad the last row so a trailing odd pair is rendered
        pdfPTable.completeRow();
        document.add(pdfPTable);
    }

    /**
     * Called with the review's fields in key/value mode by computeOverview, and with each defect's
     * fields in row mode by computeDefectsLong.
     */
    private void computeMetaData(PdfPTable pdfPTable, MetaDataObject participantFields, boolean keyValueMode) {
        for (MetaDataDescription mdd : participantFields.getFields()) {
            IDataColumn column;
            // The field type chooses the column: text and selection types get a formatted column,
            // dates a date/time column bound to currentUser, integers a numeric column and
            // characters a plain one.
            switch (mdd.getType()) {
                case STRING:
                case MULTI_SELECTION:
                case SELECTION:
                case TREE_SELECTION:
                case STRINGBIG:
                    column = new DataColumnFormatted(mdd.getTitle());
                    break;
                case DATE:
                    column = new DataColumnDateTime(mdd.getTitle(), currentUser);
                    break;
                case INTEGER:
                    column = new DataColumnNumeric(mdd.getTitle());
                    break;
                case CHARACTER:
                    column = new DataColumn(mdd.getTitle());
                    break;
                default:
                    // Unrecognized types get no column, so the field produces no cell at all.
                    column = null;
            }
            if (column != null) {
                if (keyValueMode) {
                    // Values are read as display strings, empty when absent, with multiple values
                    // separated by "\r\n" line breaks.
                    PDFUtility.addKeyValueCell(pdfPTable, column, participantFields.getDisplayString(mdd.getTitle(), "", "\r\n"));
                } else {
                    // In row mode the column only decides whether a cell is emitted; the value is
                    // added as a plain cell without the column's formatting.
                    pdfPTable.addCell(PDFUtility.createCell(participantFields.getDisplayString(mdd.getTitle(), "", "\r\n")));
                }
            }
        }
    }
}
