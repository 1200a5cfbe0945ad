/*
 * Turns review trigger events into RtcService calls. Role and phase changes act only when the
 * product lists "rtc" among its supported SCM tokens. Role changes add or remove one user's
 * approval, phase changes set approvals for all required reviewers, and deletion rejects the
 * approvals and then removes the review link. RtcService does its own per-review check, so events
 * for reviews without an RTC work item stop there.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RtcTrigger extends TriggersAdapter {

    private static final Log LOG = LogFactory.getLog(RtcTrigger.class);
    private final RtcService service;


    public RtcTrigger(RtcService service) {
        this.service = service;
    }


    @Override
    public void roleChanged(Review review, User user, Role role) {
        LOG.debug("RtcTrigger roleChanged");

        if (!isSupported()) {
            LOG.debug("The current product does not even support RTC, skipping the method");
            return;
        }

        // Nothing is pushed during planning. Approvals for the whole review are added when it
        // leaves PLANNING, in reviewPhaseChanged.
        if (Phase.PLANNING == review.getPhase())
            return;

        // A null role, or one not required to finish reviews, removes the user's approval.
        if ((role != null) && (role.isRequiredToFinishReviews())) {
            service.addApproval(review, review.getAssignmentForUser(user));
        } else {
            service.deleteApproval(review, user);
        }
    }

    @Override
    public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor) {
        LOG.debug("RtcTrigger reviewPhaseChanged");

        if (!isSupported()) {
            LOG.debug("The current product does not even support RTC, skipping the method");
            return;
        }

        // The terminal check comes first, so a move straight from PLANNING to a terminal phase
        // only sets approval states and adds none. A failing terminal phase maps to rejected.
        if (newPhase.isTerminal()) {
            service.approveReview(review, !newPhase.isFail());
        } else if (Phase.PLANNING == oldPhase) {
            service.addApprovals(review, review.getAllAssignments());
        } else if (oldPhase.isTerminal()) {
            service.reopenReview(review);
        }
    }


    @Override
    public void reviewDeleted(Review review) {
        LOG.debug("RtcTrigger reviewDeleted");
        // Each call submits its own pool task, and the two may run in parallel, so the rejection
        // and the link removal finish in no fixed order.
        service.approveReview(review, false);
        service.deleteReview(review);
    }

    private boolean isSupported() {
        return Product.getFeatures().getSupportedScmTokens().contains("rtc");
    }

}
