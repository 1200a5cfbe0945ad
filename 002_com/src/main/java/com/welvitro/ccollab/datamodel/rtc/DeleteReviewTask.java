package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;

/**
 * Task that unlinks the current Review and Delete it from the WorkItem
 */
class DeleteReviewTask extends AbstractAssignmentTask {

    private final Review review;

    public DeleteReviewTask(int workItemId, ScmConfig config, Review review) {
        super(workItemId, config);
        this.review = review;
    }

    @Override
    public boolean checkPreconditions() {
        // It always runs, whatever the add, remove or approve settings say.
        return true;
    }

    @Override
    protected void doRun(WorkItemWorkingCopy workItem) throws TeamRepositoryException {
        ILinkManager linkManager = (ILinkManager) repository.getClientLibrary(ILinkManager.class);

        // Find Link
        ILinkQueryPage links = linkManager.findLinksByTarget(RtcService.RELATED_REVIEW_LINK_TYPE,
                linkManager.referenceFactory().createReferenceToItem(workItem.getWorkItem()), null);
        // Of the related-review links that target this work item, the one whose source carries
        // this review's id as extra info is removed.
        String reviewId = String.valueOf(review.getId());
        for (ILink link : links.getAllLinksFromHereOn()) {
            if (reviewId.equals(link.getSourceRef().getExtraInfo())) {
                // Remove the Link
                workItem.getReferences().remove(link.getSourceRef());
                break;
            }
        }
    }
}
