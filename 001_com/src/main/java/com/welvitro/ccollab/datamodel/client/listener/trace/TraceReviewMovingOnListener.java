/*
 * Writes a debug log line for each change event fired by a review's moving-on state: explanation,
 * phase, per-activity reasons for not waiting or finishing, annotation reason, author role,
 * signature need and signature status. Every handler builds its message from getLogId, a fixed
 * phrase and the new value. None changes the sender or keeps state, so one instance can serve any
 * number of senders.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceReviewMovingOnListener implements IReviewMovingOnListener {
    /**
     * One logger shared by all instances and named after this class, so this output is switched on
     * through that logger's debug level.
     */
    private static final Log LOG = LogFactory.getLog(TraceReviewMovingOnListener.class);

    /**
     * Runs for every event and reads the review summary behind the sender. Its trailing space plus
     * each phrase's leading space gives a double space, e.g. review R1 logs "R1 Moving On  phase
     * changed to ...".
     */
    private String getLogId(IReviewMovingOn reviewMovingOn) {
        return reviewMovingOn.getReviewSummary().getName() + " Moving On ";
    }

    @Override
    public void explanationChanged(IReviewMovingOn sender, String explanation) {
        // Text values are wrapped in single quotes so an empty reason shows as '' instead of
        // vanishing; a null value prints as null.
        LOG.debug(getLogId(sender) + " explanation changed to '" + explanation + "'");
    }

    @Override
    public void phaseChanged(IReviewMovingOn sender, Phase newPhase) {
        LOG.debug(getLogId(sender) + " phase changed to " + newPhase);
    }

    @Override
    public void whyNotAllowedToWaitChanged(IReviewMovingOn sender, ActivityType activityType, String whyNotAllowedToWait) {
        LOG.debug(getLogId(sender) + " activity type " + activityType + " why not allowed to wait changed to '" + whyNotAllowedToWait + "'");
    }

    @Override
    public void whyNotAllowedToFinishChanged(IReviewMovingOn sender, ActivityType activityType, String whyNotAllowedToFinish) {
        LOG.debug(getLogId(sender) + " activity type " + activityType + " why not allowed to finish changed to '" + whyNotAllowedToFinish + "'");
    }

    @Override
    public void whyNotAllowedToAnnotateChanged(IReviewMovingOn sender, String whyNotAllowedToAnnorate) {
        LOG.debug(getLogId(sender) + " why not allowed to annotate changed to '" + whyNotAllowedToAnnorate + "'");
    }

    @Override
    public void isAuthorRoleChanged(IReviewMovingOn sender, boolean isAuthorRole) {
        LOG.debug(getLogId(sender) + " is author role changed to " + isAuthorRole);
    }

    @Override
    public void needSignaturesChanged(IReviewMovingOn sender, boolean needsSignatures) {
        LOG.debug(getLogId(sender) + " is needs signatures changed to " + needsSignatures);
    }

    @Override
    public void signatureStatusChanged(IReviewMovingOn sender, SignatureStatus signatureStatus) {
        LOG.debug(getLogId(sender) + " signature status changed to " + signatureStatus);
    }

}
