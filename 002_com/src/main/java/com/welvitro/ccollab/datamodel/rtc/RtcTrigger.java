package com.welvitro.ccollab.datamodel.rtc;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;

public class RtcTrigger extends TriggersAdapter {

    private final RtcService service;

    public RtcTrigger(RtcService service) {
        this.service = service;
    }

    @Override
    public void roleChanged(Review review, User user, Role role) {
        if (!isSupported()) {
            return;
        }
        // Assignments made during planning are skipped. They are added all at once when the review
        // leaves planning.
        if (Phase.PLANNING == review.getPhase()) {
            return;
        }

        // A null role, or one that does not need to finish reviews, removes the user's approval.
        if (role != null && role.isRequiredToFinishReviews()) {
            // Add Approval
            service.addApproval(review, review.getAssignmentForUser(user));
        } else {
            // Delete Approval
            service.deleteApproval(review, user);
        }
    }

    @Override
    public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor) {
        if (!isSupported()) {
            return;
        }

        // A terminal phase that is a failure rejects the approvals. Any other terminal phase
        // approves them.
        if (newPhase.isTerminal()) {
            // a failed terminal phase means the review was rejected, otherwise it was approved
            service.approveReview(review, !newPhase.isFail());
        } else {
            // A review leaving planning gets approvals for all assignments. A reopened review goes
            // back to pending. Other changes between non-terminal phases do nothing.
            if (Phase.PLANNING == oldPhase) {
                service.addApprovals(review, review.getAllAssignments());
            } else if (oldPhase.isTerminal()) {
                service.reopenReview(review);
            }
        }

    }

    @Override
    public void reviewDeleted(Review review) {
        // Whenever a review is deleted, set the review approvals in the Work Item to rejected;
        // the review will also be unlinked from the work item.
        service.approveReview(review, false);
        // Each call opens and closes its own repository session. The approvals are rejected before
        // the review link is removed.
        service.deleteReview(review);
    }

    private boolean isSupported() {
        // All RTC triggers do nothing unless the product supports the "rtc" SCM token.
        return Product.getFeatures().getSupportedScmTokens().contains("rtc");
    }
}
