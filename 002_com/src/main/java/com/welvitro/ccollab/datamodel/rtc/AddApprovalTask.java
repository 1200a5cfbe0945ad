/*
 * Adds a review approval to the work item for each assignment whose user holds a role required to
 * finish reviews, when adding assignments is enabled in the configuration. checkPreconditions
 * narrows the assignment list to approvers before run connects. doRun then creates an approval
 * only for approvers that do not already have a review approval, so repeated runs with the same
 * assignments add no duplicates.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.google.common.collect.Lists;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.ScmConfig;

import java.util.List;

/**
 * Task that processes added Assignments by adding Approvals
 */
class AddApprovalTask extends AbstractAssignmentTask {

    /**
     * Replaced by checkPreconditions with the approver-only subset; run always calls
     * checkPreconditions before doRun, so doRun only sees the filtered list.
     */
    protected List<Assignment> assignments;

    public AddApprovalTask(int workItemId, ScmConfig config, List<Assignment> assignments) {
        super(workItemId, config);
        this.assignments = assignments;
    }

    @Override
    public boolean checkPreconditions() {
        // A null flag counts as disabled, so nothing runs unless the setting is explicitly true.
        if (config.getConfiguration().isAddAssignments() == null || !config.getConfiguration().isAddAssignments()) {
            return false;
        }

        List<Assignment> filtered = Lists.newArrayList();
        for (Assignment assignment : assignments) {
            if (isApprover(assignment)) {
                filtered.add(assignment);
            }
        }
        this.assignments = filtered;

        // An empty result, e.g. three assignments none of whose roles is required to finish
        // reviews, stops run before any login.
        return !assignments.isEmpty();
    }

    @Override
    public void doRun(WorkItemWorkingCopy workItem) throws TeamRepositoryException {
        final IApprovals approvals = workItem.getWorkItem().getApprovals();

        filterApprovers(assignments, new ApproverFilter() {
            @Override
            public void approverFound(IContributor contributor) throws TeamRepositoryException {
                if (approverExists(approvals, contributor)) {
                    return;
                }
                // Looked up again for each new approver; the first descriptor of the review type
                // is reused whenever one exists.
                IApprovalDescriptor approvalDescriptor = findOrAddReviewDescriptor(approvals);
                IApproval approval = approvals.createApproval(approvalDescriptor, contributor);
                approvals.add(approval);
            }
        });
    }

    /**
     * Finds or create a "Review" approval type
     */
    private IApprovalDescriptor findOrAddReviewDescriptor(IApprovals approvals) {
        String approvalType = WorkItemApprovals.REVIEW_TYPE.getIdentifier();
        IApprovalDescriptor approvalDescriptor = null;
        List<IApprovalDescriptor> descriptors = approvals.getDescriptors();
        for (IApprovalDescriptor descriptor : descriptors) {
            if (approvalType.equals(descriptor.getTypeIdentifier())) {
                approvalDescriptor = descriptor;
                break;
            }
        }

        // A new descriptor labelled "Review" is created only when none of the review type exists.
        if (approvalDescriptor == null) {
            approvalDescriptor = approvals.createDescriptor(approvalType, "Review");
        }
        return approvalDescriptor;
    }
}
