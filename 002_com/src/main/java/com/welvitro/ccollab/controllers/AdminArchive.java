/*
 * Builds the administrator page that moves old file content from the server's content cache into
 * an archive directory. The form created in doInit holds a cutoff date, a target directory path
 * and a separate Preview submit button. On a successful submission, doAdminPageLoad either only
 * counts what would be archived (Preview) or archives versions and then attachments. It stores the
 * outcome in the result and preview fields. print reads those two fields to choose between a
 * preview message and a completion report, and it also shows the current cache size and the form.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputDate;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminArchive extends AbstractAdminWizardPage {
    /**
     * Estimated characters per failed-file entry, used only to presize the log buffer; for
     * example, 3 failures give an initial capacity of 3 × 34 = 102.
     */
    private static final int CONTENT_CACHE_FILENAME_LENGTH = 34;

    private static Log log = LogFactory.getLog(AdminArchive.class);

    public static final String ARCHIVE = "Archive";
    /**
     * Stays null until a submission is handled, so print shows no outcome box on the first visit.
     */
    private ArchiveResult result;
    @Override
    public String getPageTitle() {
        return ARCHIVE;
    }

    @Override
    public IconImage getIcon() {
        return IconImage.ARCHIVE;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-archive";
    }

    @Override
    protected boolean isFeatureSupported() {
        return Product.getFeatures().supportsFileArchiving();
    }

    @Override
    public void doInit() throws CollabException {
        super.doInit();

        archiveForm = new Form();
        archiveForm.setName("archive");
        archiveForm.setSubmitTitle("Archive");
        archiveForm.setHasRevert(false);
        addForm(archiveForm);

        // The cutoff date is interpreted in the current user's time zone, not the server's.
        archiveBefore = new InputDate(userCurrent.getTimeZone());
        archiveBefore.setName("archiveBefore");
        archiveBefore.setTitle("Archive items older than");
        archiveForm.addInput(archiveBefore);

        archiveDirectory = new InputText();
        archiveDirectory.setName("archiveDirectory");
        archiveDirectory.setTitle("Path to archive");
        // A minimum length of 1 rejects an empty path before the validator runs.
        archiveDirectory.setMinLength(1);
        // The validator returns an error message to show, or null to accept the path.
        archiveDirectory.setValidator(new IInputValidator() {
            public String validate(String input) {
                File file = new File(input);
                // An existing path must be a directory; a regular file at that path is rejected.
                if (file.exists() && !file.isDirectory())
                    return "A regular file exists at archive path.";
                // File.canWrite is false for a path that does not exist, so the directory must
                // already exist and be writable.
                if (!file.canWrite())
                    return "Archive path is not writable.";
                return null;
            }
        });
        archiveForm.addInput(archiveDirectory);

        // A second submit button on the same form; whether it was clicked decides preview versus
        // real archiving.
        archivePreview = new InputButton();
        archivePreview.setTitle("Preview");
        archivePreview.setName("archivePreview");
        archiveForm.addSubmit(archivePreview);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful)
            throws CollabAdminChangeException
    {
        // Acts only when input parsing succeeded and this particular form was posted; otherwise
        // result keeps its previous value.
        if (fillFormSuccessful && archiveForm.wasSubmitted()) {
            if (archivePreview.wasClicked()) {
                preview = true;
                // The submitted values become the defaults, so the form shown with the preview
                // keeps the date and path the admin entered.
                archiveDirectory.setDefaultValue(archiveDirectory.getValue());
                archiveBefore.setDefaultValue(archiveBefore.getValue());
                // The preview passes only the date, so no directory is touched; it just counts
                // matching files and bytes.
                result = engine.versionsArchiveCount(archiveBefore.getValueAsDate());
            } else {
                preview = false;
                // Versions are archived first, and their ArchiveResult is then handed to the
                // attachment pass with the same date and directory.
                result = engine.versionsArchive(archiveBefore.getValueAsDate(), archiveDirectory.getValue());
                engine.archiveAttachments(result, archiveBefore.getValueAsDate(), archiveDirectory.getValue());
            }
        }
        return null;
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        // The summary is an estimate, which is why the text says "approximately".
        ILargeObjectStore.IObjectSummary lobSummary = engine.getLargeObjectStore().getObjectSummaryEstimate();

        out.println("<h2>File Content Archiving</h2>");

        CommonHtml.printTitleBoxStart(out, "Information");
        CommonHtml.printTitleBoxStartContent(out);

        out.println("<p>");
        out.println(Product.current.getProductName() +
                    " stores the contents of files under review on the server.");
        out.println("Over time, this cache will grow to be quite large, and will periodically need to be purged.");
        out.println("Use the form below to copy older files to an archive directory, which can then be backed up");
        out.println("or deleted.");
        out.println("</p><p>");
        out.println("Currently the content cache contains approximately <b>" +
                    lobSummary.getNumObjects() + " files</b> ");
        out.println("and uses <b>" + Strings.byteCountToDisplaySize(lobSummary.getTotalBytes()) + "</b>.");
        out.println("</p>");
        CommonHtml.printTitleBoxEnd(out);

        CommonHtml.printTitleBoxStart(out, "Archiving");
        CommonHtml.printTitleBoxStartContent(out);

        out.println("<p>");
        out.println("To reduce the size of your file content cache, use the form below.  The content of files older than the specified date will be moved to the specified directory for archival.  After archiving, you may move the contents of the archive directory to long term storage before deleting it from your server.  For the purposes of archiving, a file is considered older than the date if: ");
        out.println("<ul>");
        out.println("<li>The most recent activity on any review the file was involved in occurred before the date. <i>OR</i>");
        out.println("<li>The file has never been part of a review (or was a part of a deleted review) and was uploaded before the date.");
        out.println("</ul>");
        out.println("</p><p>");

        if (result != null) {
            if (preview) {
                out.println("<div class=\"info\">");
                // The date text comes from user input, so it is HTML-escaped before being written
                // into the page.
                out.println("Archiving items older than " + StringEscapeUtils.escapeHtml(archiveBefore.getValue()) + " would result in <br>");
                out.println(""+result.getArchivedFileCount() + " files (");
                out.println(Strings.byteCountToDisplaySize(result.getArchivedBytes()));
                out.println(") being archived (not including some non-reviewed attachments)");
                out.println("</div>");
            } else {
                out.println("<div class=\"info\">");
                out.println("Archive complete.  <br>Items older than " + StringEscapeUtils.escapeHtml(archiveBefore.getValue()) + " have been archived.<br>");
                out.println("" + result.getArchivedFileCount() + " files (");
                out.println(Strings.byteCountToDisplaySize(result.getArchivedBytes()));
                out.println(") moved to " + StringEscapeUtils.escapeHtml(archiveDirectory.getValue()) + ".");
                // The page shows only the count of failures; the individual file names go to the
                // server log.
                if (result.getFailedFileCount() > 0) {
                    out.println("" + result.getFailedFileCount() + " files could not be archived.");
                    out.println("Consult the server log for the list of files not archived.");
                    StringBuilder buffer = new StringBuilder(CONTENT_CACHE_FILENAME_LENGTH * result.getFailedFileCount());
                    for (String file : result.getFailedFiles()) {
                        buffer.append(file).append('\n');
                    }
                    log.error("Archive failed for the following files: \n" + buffer.toString());
                }
                out.println("</div>");
            }
        }

        // The form is printed after any outcome message, so the admin can preview again or archive
        // straight away.
        archiveForm.printAsLongForm(this, out);
        out.println("</p>");
        CommonHtml.printTitleBoxEnd(out);
    }

    /**
     * Set on each handled submission and read by print to pick the preview wording or the
     * completion wording.
     */
    private boolean preview = false;
    private Form archiveForm;
    private InputDate archiveBefore;
    private InputText archiveDirectory;
    private InputButton archivePreview;
}
