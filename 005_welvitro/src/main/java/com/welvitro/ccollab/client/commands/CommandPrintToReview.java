package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This class handles uploading a Print to Review document. Files are attached to the given
 * review.
 */
public class CommandPrintToReview extends AbstractCreateReviewCommand
{
    /**
     * Print To Review document always has this suffix.
     */
    private static final String PRINT_DOCUMENT_SUFFIX = ".imgzip";

    /**
     * Description for a print to review document.
     */
    private static final String PRINT_DOCUMENT_DESCRIPTION = "Print To Review document";

    /**
     * Name of image to display if document content has to be truncated.
     */
    private static final String PRINT_DOCUMENT_TRUNCATED_PAGE = "printtoreview-truncated-page.png";

    /**
     * The command descriptor for this command.
     */
    public static final ICommandDescriptor DESCRIPTOR = new CommandPrintToReviewDescriptor();

    /**
     * The command descriptor class for the print to review command.
     */
    private static final class CommandPrintToReviewDescriptor extends AbstractCommandDescriptor implements
                    ISimpleCommandDescriptor
    {
        /**
         * Default constructor.
         */
        public CommandPrintToReviewDescriptor()
        {
            // The closing true marks this command undocumented, so it stays out of the commands
            // list. NoneSystem is its only recommended SCM.
            super("printtoreview", "Attaches Print To Review pages to a review",
                            "Attaches image files created by the Print To Review driver to a review",
                            Collections.singletonList((IScmSystem)NoneSystem.INSTANCE), true);
        }

        @Override
        public Class<? extends Command> getCommand()
        {
            return CommandPrintToReview.class;
        }
    }

    /** Name of this document. */
    private String documentName;

    /** The pages to be uploaded with the document. */
    private IFileListRef[] pageImages;


    @Command.Argument
    @ValidateBean.Description("Specify document name")
    @ValidateBean.Token("document-name")
    @ValidateBean.Ordering(2)
    public void setDocumentName(String documentName)
    {
        this.documentName = documentName;
    }

    /**
     * Gets the name of the document.
     */
    public String getDocumentName()
    {
        // Returns an empty string instead of null when no name was given, and execute passes this
        // value to versionCreate.
        return StringUtils.defaultString(documentName);
    }

    @Command.Argument
    @ValidateBean.Description("Specify one or more image pages for the document")
    @ValidateBean.Token("page-image")
    @ValidateBean.Ordering(3)
    public void setPageImages(IFileListRef[] pageImages)
    {
        this.pageImages = pageImages;
    }

    /**
     * Gets the array of page images that have been specified on the command line.
     */
    public IFileListRef[] getPageImages()
    {
        return pageImages;
    }

    @Override
    public void validate() throws ValidateBean.ValidationException
    {
        super.validate();

        // A missing or empty page list fails here, before any per-file check runs.
        if (ArrayUtils.isEmpty(getPageImages()))
        {
            throw new ValidateBean.ValidationException("No pages in document");
        }

        // Each expanded page must exist and be a regular file. Checking here lets a bad page fail
        // before execute creates a changelist.
        for (File file : getFiles())
        {
            if (file == null)
            {
                throw new ValidateBean.ValidationException("NULL file given.");
            }

            if (!file.exists())
            {
                throw new ValidateBean.ValidationException("File does not exist: " + file);
            }

            if (file.isDirectory())
            {
                throw new ValidateBean.ValidationException("Expected file but found directory: " + file);
            }
        }
    }

    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
    {
        // The five work units are zipping, review validation, content loading, upload and
        // attaching, one unit each.
        monitor.beginTask("Uploading Print To Review document", 5);
        try
        {
            monitor.subTask("Compressing document pages");
            // The same limit caps the page budget while zipping and the bytes read back from the
            // zip; 0 (truncation off, the default) caps neither.
            final int truncationSize = Scm.getMaxFileSizeForUpload();
            File zipFile = null;
            try
            {
                zipFile = getZippedPages(truncationSize, new SubProgressMonitor(monitor, 1));
            }
            catch (IOException e)
            {
                throw new CollabClientException("Cannot zip document pages", e);
            }
            checkAbort(monitor);

            validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 1));
            checkAbort(monitor);

            String wsPath = "";
            Changelist changelist = getEngine().changelistCreate(wsPath, getEngine().scmNone(), Hashing.getGuid(),
                            new Date(), getCurrentUser().getLogin(), PRINT_DOCUMENT_DESCRIPTION);

            checkAbort(monitor);

            monitor.subTask("Loading document content");
            byte[] content =
                            ScmUtils.getFileContent(zipFile, truncationSize, new SubProgressMonitor(monitor, 1));
            // The page budget adds raw file lengths, not the zip's real size, so the finished zip
            // can still pass the limit. In that case the read stops short and the upload is
            // refused.
            if (content.length < zipFile.length())
            {
                // The loaded content must cover the whole zipped document.
                throw new CollabClientException("Document larger than client is allowed to upload");
            }

            checkAbort(monitor);

            monitor.subTask("Uploading document pages");
            Version version =
                            getEngine().versionCreate(changelist, getDocumentName(), null, null, ChangeType.UPLOADED, FileSource.PRINTED);
            // When setting by hash returns false, the full bytes are uploaded instead.
            if (!version.setContentByMd5(Hashing.getMD5(content)))
            {
                try
                {
                    version.setContent(content);
                }
                catch (IOException e)
                {
                    throw new CollabClientException("Error uploading document content: " + e.getMessage(), e);
                }
            }
            monitor.worked(1);

            checkAbort(monitor);

            monitor.subTask("Attaching changelist to review");
            // Attaching comes last, so an abort at any earlier check leaves the review without
            // this changelist.
            review.addChangelist(changelist, getCurrentUser());
            monitor.worked(1);
        }
        finally
        {
            // Runs on every exit path, including exceptions, so the monitor always completes.
            monitor.done();
        }
    }

    /**
     * Returns all Files for this Print To Review document.
     */
    private List<File> getFiles()
    {
        return IFileListRef.Util.getFileList(getPageImages());
    }

    private File getZippedPages(final int truncationSize, IProgressMonitor monitor) throws IOException
    {

        File tempFile = null;
        ZipOutputStream zip = null;

        File truncationPage = new File(PathUtils.getInstallationDirectory(), PRINT_DOCUMENT_TRUNCATED_PAGE);
        try
        {
            tempFile = PathUtils.createTempFile("cc-", PRINT_DOCUMENT_SUFFIX);
            // The caller never deletes the zip, so it is removed when the JVM exits.
            tempFile.deleteOnExit();
            zip = new ZipOutputStream(new FileOutputStream(tempFile.getPath()));

            int pageCount = 0;
            long zipSize = truncationPage.length();  // Length of truncation page must be added as it has to be added at the end.
            List<File> imagePages = getFiles();
            for (File file : imagePages)
            {
                pageCount++;
                zipSize += file.length();
                // Example with a limit of 100 KB, a 10 KB truncation page and pages of 40, 40 and
                // 30 KB. The running total is 50, then 90, then 120. The third page is over the
                // limit, so the truncation image replaces it and copying stops. A limit of 0 or less
                // (truncation off) keeps every page.
                boolean doTruncate = truncationSize > 0 && zipSize > truncationSize;
                if (doTruncate)
                {
                    // Use a different image that says, this page cannot be uploaded.
                    file = truncationPage;
                }
                // Entries are named by position, page1, page2 and so on, with the source file's
                // extension. A file without an extension gives a name ending in a dot.
                String entryName = "page" + pageCount + "." + FilenameUtils.getExtension(file.getName());
                zip.putNextEntry(new ZipEntry(entryName));
                FileInputStream in = null;
                try
                {
                    in = new FileInputStream(file);
                    // Only the input stream is closed after each entry. The zip stream stays open
                    // for the next page.
                    IOUtilsWithProgress.copy(in, zip, monitor);
                }
                finally
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                if (doTruncate)
                {
                    // Once we hit the limit, we stop copying pages.
                    break;
                }
            }

            zip.close();
            zip = null;

            // This also covers pages that were left out after truncation.
            for (File file : imagePages)
            {
                // Not needed anymore, mark for deletion
                file.deleteOnExit();
            }
        }
        finally
        {
            // The zip is still open here only when an error is already on its way out.
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }

        return tempFile;
    }

}
