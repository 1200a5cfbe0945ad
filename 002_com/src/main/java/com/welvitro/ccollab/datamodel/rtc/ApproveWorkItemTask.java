package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;

/**
 * Task that updates the approval status of the updated Contributors.
 */
class ApproveWorkItemTask extends AbstractAssignmentTask {

    private final Review review;
    private final StateType stateType;

    /**
     * Maps the states used by this integration to the RTC approval states.
     */
    enum StateType {
        APPROVED(WorkItemApprovals.APPROVED_STATE),
        REJECTED(WorkItemApprovals.REJECTED_STATE),
        PENDING(WorkItemApprovals.PENDING_STATE);

        private final IApprovalState type;

        private StateType(IApprovalState type) {
            this.type = type;
        }

        public IApprovalState getState() {
            return type;
        }
    }

    /**
     * Creates a task that sets the review approvals of the review's approvers to the given state.
     *
     * @param workItemId the ID of the WorkItem to be processed
     * @param config the SCM configuration of the Rational Team Concert server
     * @param review the review whose assignments are processed
     * @param stateType the approval state to set
     */
    public ApproveWorkItemTask(int workItemId, ScmConfig config, Review review, StateType stateType) {
        super(workItemId, config);
        this.review = review;
        this.stateType = stateType;
    }

    @Override
    public boolean checkPreconditions() {
        // A null setting counts as disabled.
        return config.getConfiguration().isApproveAssignments() != null && config.getConfiguration()
                .isApproveAssignments();
    }

    @Override
    protected void doRun(WorkItemWorkingCopy workItem) throws TeamRepositoryException {
        final IApprovals approvals = workItem.getWorkItem().getApprovals();
        // Uses every assignment of the review, not only changed ones, so all approvers move to the
        // same state.
        filterApprovers(review.getAllAssignments(), new ApproverFilter() {
            @Override
            public void approverFound(IContributor contributor) throws TeamRepositoryException {
                IApproval approval = findApproval(approvals, contributor);
                // Approvers without a review approval are skipped. This task changes states and
                // never creates approvals.
                if (approval == null) {
                    return;
                }
                if (approval.getDescriptor().getTypeIdentifier().equals(WorkItemApprovals.REVIEW_TYPE.getIdentifier())) {
                    approval.setStateIdentifier(stateType.getState().getIdentifier());
                }
            }
        });
    }
}
