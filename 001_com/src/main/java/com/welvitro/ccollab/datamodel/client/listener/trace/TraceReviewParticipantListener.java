/*
 * Logs each change reported for a review participant at debug level: user, role, assignment state,
 * the reason texts for refused actions, and whether and how it must sign. Instances hold only the
 * static logger, so one instance can be registered on many participants. The review summary trace
 * listener shares one instance this way, attaching it when participants are added and passing it
 * to the remove call when they leave.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewParticipantListener implements IReviewParticipantListener {

    private static final Log LOG = LogFactory.getLog(TraceReviewParticipantListener.class);

    /**
     * Uses the participant's own debug name as the whole prefix, so the text depends entirely on
     * getDebugName; it runs on every event, so that getter is called each time.
     */
    private String getLogId(IReviewParticipant reviewParticipant) {
        return reviewParticipant.getDebugName();
    }

    @Override
    public void userChanged(IReviewParticipant sender, IContributor newUser) {
        // newUser and the new role are appended through their toString; a null value prints as
        // null.
        LOG.debug(getLogId(sender) + " user changed to " + newUser);
    }

    @Override
    public void roleChanged(IReviewParticipant sender, IRole newRole) {
        LOG.debug(getLogId(sender) + " role changed to " + newRole);
    }

    @Override
    public void stateChanged(IReviewParticipant sender, AssignmentState newState) {
        LOG.debug(getLogId(sender) + " state changed to " + newState);
    }

    @Override
    public void whyNotAllowedToPokeChanged(IReviewParticipant sender, String whyNotAllowedToPoke) {
        // Each reason text is quoted so an empty string logs as '' and stays visible next to the
        // prefix.
        LOG.debug(getLogId(sender) + " why not allowed to poke changed to '" + whyNotAllowedToPoke + "'");
    }

    @Override
    public void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant sender, String whyNotAllowedToCreateJiraTicket) {
        LOG.debug(getLogId(sender) + " why not allowed to create JIRA ticket changed to '" + whyNotAllowedToCreateJiraTicket + "'");
    }

    @Override
    public void whyNotAllowedToRemoveChanged(IReviewParticipant sender, String whyNotAllowedToRemove) {
        LOG.debug(getLogId(sender) + " why not allowed to remove changed to '" + whyNotAllowedToRemove + "'");
    }

    @Override
    public void whyNotAllowedToChangeRoleChanged(IReviewParticipant sender, String whyNotAllowedToChangeRole) {
        LOG.debug(getLogId(sender) + " why not allowed to change role changed to '" + whyNotAllowedToChangeRole + "'");
    }

    @Override
    public void whyNotAllowedToAccessReviewChanged(IReviewParticipant sender, String whyNotAllowedToAccessReview) {
        LOG.debug(getLogId(sender) + " why not allowed to access review changed to '" + whyNotAllowedToAccessReview + "'");
    }

    @Override
    public void requiredToSignChanged(IReviewParticipant sender, boolean requiredToSign) {
        // Unlike the moving-on trace, booleans and the signature status are also quoted here, e.g.
        // "... is required to sign changed to 'true'".
        LOG.debug(getLogId(sender) + " is required to sign changed to '" + requiredToSign + "'");
    }

    @Override
    public void signatureStatusChanged(IReviewParticipant sender, SignatureStatus signatureStatus) {
        LOG.debug(getLogId(sender) + " signature status changed to '" + signatureStatus + "'");
    }

    @Override
    public void whyNotAllowedToTakeChanged(IReviewParticipant sender,
        String whyNotAllowedToTake) {
        LOG.debug(getLogId(sender) + " why not allowed to take changed to '" + whyNotAllowedToTake + "'");
    }

}
