package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.ScmConfig;

import java.util.List;

/**
 * Common logic for reading the current WorkItem
 */
public abstract class AbstractAssignmentTask extends AbstractTask {

    protected final int workItemId;

    /**
     * Creates a new task that will apply a changed Assignment to the Work Item "workItem".
     * After connecting the task to the Rational Team Server the field "repository" will be initialized.
     *
     * @param workItem the Id of the WorkItem to be processed
     */
    public AbstractAssignmentTask(int workItem, ScmConfig config) {
        super(config);
        this.workItemId = workItem;
    }

    /**
     * Loads a working copy of the Work Item, processes it and saves it if it was changed.
     *
     * @throws TeamRepositoryException
     */
    @Override
    protected final void doRun() throws TeamRepositoryException {
        // The work item is read with the full profile so the working copy has the approvals that
        // subclasses edit.
        IWorkItem workItem = findWorkItemByID(workItemId);

        IWorkItemClient workItemClient = (IWorkItemClient)
                repository.getClientLibrary(IWorkItemClient.class);

        IWorkItemWorkingCopyManager workingCopyManager = workItemClient.getWorkItemWorkingCopyManager();
        // The working copy has to be connected before getWorkingCopy can return it. The null
        // argument is the progress monitor.
        workingCopyManager.connect(workItem, IWorkItem.FULL_PROFILE, null);

        // The disconnect is in finally, so the working copy is released even when the subclass
        // step throws.
        try {
            WorkItemWorkingCopy copy = workingCopyManager.getWorkingCopy(workItem);
            doRun(copy);
            // It only saves when the subclass changed something, so a task that finds nothing to
            // do makes no write.
            if (copy.isDirty()) {
                IDetailedStatus status = copy.save(null);
                // A failed save is logged and not thrown, so the caller only learns of it from the
                // log.
                if (!status.isOK()) {
                    getLog().error("Error saving updated work item:" + status.getMessage());
                }
            }
        } finally {
            workingCopyManager.disconnect(workItem);
        }
    }

    protected IWorkItem findWorkItemByID(int workItemId) throws TeamRepositoryException {
        IWorkItemClient workItemClient = (IWorkItemClient)
                repository.getClientLibrary(IWorkItemClient.class);

        return workItemClient.findWorkItemById(workItemId, IWorkItem.FULL_PROFILE, null);
    }

    /**
     * Checks if the assignment should be translated into a ReviewApproval in the WorkItem
     */
    protected boolean isApprover(Assignment assignment) {
        // Only assignments with a user and a role that must finish reviews become approvals. All
        // other roles are ignored here.
        return assignment.getUser() != null && assignment.getRole().isRequiredToFinishReviews();
    }

    /**
     * Checks whether the specified Approver set has the input item
     */
    protected boolean approverExists(IApprovals approvals, IContributor contributor) {
        return findApproval(approvals, contributor) != null;
    }

    /**
     * Finds an approval for the specified Contributor.
     *
     * @return found approval or null
     */
    protected IApproval findApproval(IApprovals approvals, IContributor contributor) {
        // Returns the first approval of the review type for this contributor. Approvals of other
        // types for the same contributor are never returned.
        for (IApproval approval : approvals.getContents()) {
            if (approval.getApprover().sameItemId(contributor)) {
                // Check that this is a Review approval:
                if (WorkItemApprovals.REVIEW_TYPE.getIdentifier().equals(approval.getDescriptor().getTypeIdentifier())) {
                    return approval;
                }
            }
        }

        return null;
    }

    /**
     * Filters a list of Assignments from a review/User and calls the "approverFound" method
     * for every item in the list.
     *
     * @param assignments list of assignments to be filtered
     * @param filter      method to be called when a suitable approver is found
     */
    protected void filterApprovers(List<Assignment> assignments, ApproverFilter filter) {
        // Each approver is handled on its own. A user who cannot be resolved, or a callback that
        // throws, is logged and the loop goes on with the next assignment.
        for (Assignment assignment : assignments) {
            if (isApprover(assignment)) {
                String username = assignment.getUser().getLogin();
                try {
                    IContributor approver = fetchContributor(username);
                    filter.approverFound(approver);
                } catch (TeamRepositoryException e) {
                    getLog().warn("Approval for user " + username + " was not added.", e);
                }
            }
        }
    }

    protected IContributor fetchContributor(String username) throws TeamRepositoryException {
        // The login is used as the RTC user id, so both systems must use the same user names. The
        // null argument is the progress monitor.
        return repository.contributorManager().fetchContributorByUserId(username, null);
    }

    /**
     * Method called when a valid approver is found.
     */
    protected interface ApproverFilter {
        /**
         * Method called when a valid approver is found
         *
         * @param contributor Contributor representing the Approver that should be added/removed
         * @throws TeamRepositoryException
         */
        void approverFound(IContributor contributor) throws TeamRepositoryException;
    }

    /**
     * Edits the connected working copy. The caller saves it afterwards if it is dirty.
     */
    protected abstract void doRun(WorkItemWorkingCopy workItem) throws TeamRepositoryException;

}
