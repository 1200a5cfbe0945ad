/*
 * Implements the addactivity command. The framework fills the activity names, the diffintegration
 * flag and the upload comment through the annotated setters, then asks for changelists and gets
 * one reference that covers every named activity. When that reference is resolved, it lists all
 * activities in the current ClearCase view, picks the named ones or merges them all, and builds a
 * ClearCaseChangelist. getChangelist casts the configuration it receives to the ClearCase type, so
 * it expects the one that getClientConfiguration returns.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.clearcase.ClearCaseActivity;
import com.welvitro.scm.impl.clearcase.ClearCaseActivityRequest;
import com.welvitro.scm.impl.clearcase.ClearCaseChangelist;
import com.welvitro.scm.impl.clearcase.ClearCaseClientConfiguration;
import com.welvitro.scm.impl.clearcase.ClearCaseCommandLsactivity;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Uploads the files of the named ClearCase activities as one changelist and attaches it to the
 * review.
 */
public class CommandAddActivity extends AbstractAddChangelistCommand {
    /**
     * Registers the command under the name "addactivity" with its short and long help text, and
     * ties it to the ClearCase system.
     */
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

    /**
     * This is a positional argument at ordering 2. The array is stored as given. A null array, or
     * any entry equal to 'all', later selects every activity in the view.
     */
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

    /**
     * Stays null when no names are supplied. getChangelist treats null the same as 'all', and
     * getId then joins it to null.
     */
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
     * Starts as false, so the unboxing in getChangelist has a value when the option is omitted.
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

    /**
     * Stays null unless the option is supplied.
     */
    private String uploadComment;

    @Override
    protected IScmClientConfiguration getClientConfiguration(IProgressMonitor monitor) throws ScmConfigurationException {
        return requireScm(ClearCaseSystem.INSTANCE, monitor);
    }

    /**
     * The named activities, or every activity in the view for 'all', upload as one changelist.
     */
    @Override
    public IChangelistRef[] getChangelists() {
        return new IChangelistRef[] { new ActivitiesRef() };
    }

    /**
     * Reads the outer fields only when it is resolved, so the setters must run before getId or
     * getChangelist is called.
     */
    private class ActivitiesRef implements IChangelistRef {
        public String getId() {
            // For example, names {"dev1","dev2"} give "dev1, dev2".
            return StringUtils.join(activityNames, ", ");
        }

        public IScmChangelist getChangelist(IScmClientConfiguration config, IProgressMonitor monitor) throws CollabClientException {
            ClearCaseClientConfiguration ccConfig = (ClearCaseClientConfiguration) config;
            String msg = StringUtils.join(activityNames, ", ");
            // msg is null only when activityNames is null. A list that contains 'all' still logs
            // the joined names.
            log.debug( (msg == null ? "doAttachActivity: querying changes in all activities"
                    : "Querying changes in activities: " + msg) );

            // Every activity of the view is listed in order, so the rebase lookup of
            // --diffintegration sees the rebases that follow the chosen activities.
            ClearCaseActivityRequest request = new ClearCaseActivityRequest(
                    ClearCaseCommandLsactivity.getAllActivities(ccConfig, monitor));
            ClearCaseActivity activity;
            // For example, names {"dev1","all"} contain 'all', so every activity in the view is
            // merged into one and "dev1" gets no separate treatment.
            if (activityNames == null || ArrayUtils.contains(activityNames, "all")) {
                activity = request.getAllActivitesAsOne();
            } else {
                List<ClearCaseActivity> activities = request.getNamedActivities(Arrays.asList(activityNames));
                // The list is empty when none of the given names matched an activity in the view.
                if (activities.isEmpty()) {
                    throw new CollabClientException("Could not process given activity names");
                }
                // A single match is used as it is. Several matches are merged through a new
                // request that holds only those activities, so activities that were not named
                // never enter the union.
                activity = activities.size() == 1 ? activities.get(0)
                        : new ClearCaseActivityRequest(activities).getAllActivitesAsOne();
            }
            // Rejects a selection with no changed paths before any changelist is built, so the
            // upload never starts empty.
            if (activity.getPaths().isEmpty()) {
                throw new CollabClientInvalidInputException("No changes found in activities");
            }

            ClearCaseChangelist changelist = new ClearCaseChangelist(ccConfig, activity);
            // The request attached here holds every activity in the view, not only the selected
            // ones. It is set only when diffintegration is on.
            if (isDiffIntegration()) {
                changelist.setActivityRequest(request);
            }
            return changelist;
        }
    }

    private static final Log log = LogFactory.getLog(CommandAddActivity.class);
}
