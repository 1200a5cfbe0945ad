package com.welvitro.ccollab.client.commands;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.clearcase.ClearCaseActivity;
import com.welvitro.scm.impl.clearcase.ClearCaseActivityRequest;
import com.welvitro.scm.impl.clearcase.ClearCaseClientConfiguration;
import com.welvitro.scm.impl.clearcase.ClearCaseFile;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Builds one changeset from every file in the named ClearCase activities, uploads it, and attaches
 * it to the review.
 */
public class CommandAddActivity extends AbstractCreateReviewCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor (
            CommandAddActivity.class,
            "addactivity",
            "Attaches file versions in a ClearCase activity to a review",
            "Attaches file versions from one or more activities to a review.  For each file in the activity, " +
                    "the latest version in the activity and the predecessor of the earliest version in the activity " +
                    "are uploaded to the review.  " +
                    "You can specify multiple activity names on the command line.  " +
                    "You can also use the word 'all' as the activity name to include all activities in the current " +
                    "view.  If multiple activities are given, the changeset uploaded is the union of all changes " +
                    "in each of the activities.\n" +
                    "\n" +
                    "You can use the --diffintegration option to include the default integration stream in " +
                    "determining version content for review.  For the most recent version, this option will scan " +
                    "the versions of each file in the given activity as well as the versions of those files in any " +
                    "associated rebase activities, to determine the most recent version.  For the previous version for " +
                    "each file in the activity, this option will use the LATEST version in the default integration branch " +
                    "(if available) as the previous version.",
            ClearCaseSystem.INSTANCE
    );

    @Argument
    @Ordering(2)
    @Description("Specify one or more ClearCase activities by name, or use 'all' to include all activities " +
                 "in the current view")
    @Name("activity-name")
    public void setActivityNames(String[] activityNames) {
        this.activityNames = activityNames;
    }

    public String[] getActivityNames() {
        return activityNames;
    }

    private String[] activityNames;

    @Name("diffintegration")
    @Optional
    @Description("Use LATEST version from default integration stream, if available, as the predecessor version")
    public void setDiffIntegration(Boolean diffIntegration) {
	this.diffIntegration = diffIntegration;
    }

    public Boolean isDiffIntegration() {
	return diffIntegration;
    }

    /**
     * Absent flag means false, so rebase activities are not consulted.
     */
    private Boolean diffIntegration = false;

    private static final String DEFAULT_UPLOAD_COMMENT = "Local changes";

    @Optional
    @Description("Comment used to upload files (default is \"" + DEFAULT_UPLOAD_COMMENT + "\")")
    public void setUploadComment(String uploadComment) {
        this.uploadComment = uploadComment;
    }

    public String getUploadComment() {
        return uploadComment;
    }

    private String uploadComment;

    @Override
    protected void execute(CollabClientConnection client, Review review, IProgressMonitor monitor) throws CollabClientException {
        client.logProgress("Attaching Activity Changes to Review");
        monitor.beginTask("Attaching Activity Changes to Review", 100);

        ClearCaseClientConfiguration ccConfig = (ClearCaseClientConfiguration)client.requireScm(ClearCaseSystem.INSTANCE);

        ClearCaseActivityRequest request = new ClearCaseActivityRequest(ccConfig, activityNames, isDiffIntegration());

        // Joining a null array yields null, which the log message reports as all activities.
        String msg = StringUtils.join(activityNames, ", ");
        log.debug( (msg == null ? "doAttachActivity: querying changes in all activities"
                : "Querying changes in activities: " + msg) );

        // get the list of selected activities
        ClearCaseActivity[] activities = request.getActivities(new SubProgressMonitor(monitor, 20));
        // An empty result means none of the given names resolved to an activity.
        if (ArrayUtils.isEmpty(activities)) {
            throw new CollabClientException("Could not process given activity names");
        }

        // fetch all files in the selected activities
        File[] activityFiles = ClearCaseActivityRequest.getActivityFiles(activities);

        if (ArrayUtils.isEmpty(activityFiles)) {
            throw new CollabClientInvalidInputException("No changes found in activities");
        }

        log.debug("doAttachActivity found files:");
        for (File file : activityFiles) {
            log.debug("\t" + file.getPath());
        }

        // fetch all ClearCase file objects corresponding to the files
        log.debug("doAttachActivity: querying local checkouts for activity files");
        // Kept index-aligned with activityFiles; the changeset loop casts each entry to
        // ClearCaseFile by the same index.
        IScmLocalCheckout[] checkouts = new IScmLocalCheckout[activityFiles.length];
        IProgressMonitor loopMon = new SubProgressMonitor(monitor, 20);
        loopMon.beginTask("Querying local checkouts for activity files", activityFiles.length);
        for (int i = 0; i < activityFiles.length; ++i) {
            // getLocalCheckout throws rather than returning null for missing, directory, or
            // unversioned files, so the command stops before any upload.
            checkouts[i] = getLocalCheckout(ccConfig, activityFiles[i], new SubProgressMonitor(loopMon, 1));
            if (checkouts[i] == null)
                return;
        }
        loopMon.done();

        // The title comes from all activities, but the overview comes from the first one only.
        setSuggestedReviewTitle(ClearCaseActivity.getDescription(activities));
        setSuggestedReviewOverview(activities[0].getExtendedActivityName());
        // The review is checked before the rebase lookup and per-file revision queries, so an
        // unusable review fails early.
        client.validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));

        // if "--diffintegration" is set, look for any rebase activities that are
        // associated with any activities specified on the command line
        if (isDiffIntegration()) {
            log.debug("doAttachActivity: finding rebase activities");
            // Replaces the activity array, and the per-file revision lookup below uses this
            // replaced array.
            activities = request.getRebaseActivities(new SubProgressMonitor(monitor, 5));
        } else {
            monitor.worked(5);
        }

        // iterate over all files to construct the initial upload change set
        log.debug("doAttachActivity: building changeset object");
        ScmChangeset changelist = new ScmChangeset();
        loopMon = new SubProgressMonitor(monitor, 20);
        loopMon.beginTask("Adding activity changes to changelist", activityFiles.length);
        for (int i = 0; i < activityFiles.length; ++i) {
            ClearCaseFile ccFile = (ClearCaseFile)checkouts[i];
            List<? extends IScmFileRevision> revisions = ccFile.getActivityChanges(
                                                            activities,
                                                            isDiffIntegration(),
                                                            new SubProgressMonitor(loopMon, 1) );

            // A file with no revision data aborts the whole command; nothing is uploaded
            // partially.
            if (revisions == null) {
                throw new CollabClientException("error: no revisions found for file " + activityFiles[i].getAbsolutePath());
            }

            // Needs at least two revisions; a shorter list throws IndexOutOfBoundsException. Index
            // 1 is passed first and index 0 second.
            changelist.addChange(revisions.get(1), revisions.get(0));
        }
        loopMon.done();

        // The result of editChangeset is what gets uploaded, so it may differ from the changeset
        // built above.
        changelist = client.getClientInterface().editChangeset(changelist, new SubProgressMonitor(monitor, 10));

        client.logProgress("Sending local data to " + Product.current.getProductName() + " server");
        String guid = "";
        // The SCM is resolved from the first checkout only; the non-empty check on activityFiles
        // guarantees index 0 exists.
        Scm scm = review.getEngine().scmByLocalCheckout(ClearCaseSystem.INSTANCE, checkouts[0]);

        Changelist change;
        try {
            // The upload comment is passed through as set and may be null when the option is
            // omitted.
            change = scm.uploadChangeset(changelist,
                    "",
                    null,
                    new Date(),
                    ccConfig.getUserName(),
                    getUploadComment(),
                    new SubProgressMonitor(monitor, 20) );
        } catch (IOException e) {
            throw new CollabClientException("Could not upload changeset", e);
        }
        client.logProgress("Associating changes with review " + review.getId());
        monitor.subTask("Associating changes with review " + review.getId());

        // The changelist is attached only after the upload succeeded; an IOException leaves the
        // review unchanged.
        review.addChangelist(change);

        monitor.worked(10);

        client.logProgress("Local changes successfully attached to " + review.getDisplayText(true));

        monitor.done();
    }

    /**
     * Never returns null. A path that exists but is a directory is reported as "does not exist".
     */
    private static IScmLocalCheckout getLocalCheckout(
            ClearCaseClientConfiguration clientConfig,
            File file,
            IProgressMonitor monitor) throws CollabClientException {
        if (file.exists() && !file.isDirectory()) {
            log.debug("getLocalCheckout: found file: " + file);
            IScmLocalCheckout scmFile;
            scmFile = clientConfig.getLocalCheckout(file, monitor);
            if (scmFile == null) {
                throw new CollabClientInvalidInputException("File is not under version control: " + file.getAbsolutePath());
            }
            return scmFile;
        } else {
            throw new CollabClientInvalidInputException("File does not exist: " + file.getAbsolutePath());
        }
    }

    private static final Log log = LogFactory.getLog(CommandAddActivity.class);
}
