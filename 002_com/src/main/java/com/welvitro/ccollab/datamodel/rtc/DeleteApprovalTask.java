/*
 * Removes the review-type approval held by one user from the work item when removing assignments
 * is enabled. The user's login is resolved to a repository contributor, and only the first
 * matching review approval is removed; a user with no review approval leaves the work item
 * untouched.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;

/**
 * Task that deletes approvals associated with a certain user in a Work Item.
 */
class DeleteApprovalTask extends AbstractAssignmentTask {

    private final User user;

    public DeleteApprovalTask(int workItem, ScmConfig config, User user) {
        super(workItem, config);
        this.user = user;
    }

    @Override
    public boolean checkPreconditions() {
        return config.getConfiguration().isRemoveAssignments() != null && config.getConfiguration().isRemoveAssignments();
    }

    @Override
    protected void doRun(WorkItemWorkingCopy workItem) throws TeamRepositoryException {
        // A TeamRepositoryException here, e.g. for an unknown login, propagates out of doRun and
        // is logged by run.
        IContributor contributor = fetchContributor(user.getLogin());
        final IApprovals approvals = workItem.getWorkItem().getApprovals();
        IApproval approval = findApproval(approvals, contributor);
        if (approval == null) {
            return;
        }
        if (!approvals.remove(approval)) {
            getLog().error("Approval for user " + user.getLogin() + " was not removed.");
        }
    }

}
