/*
 * No-op IReviewParticipantListener, plus init, which calls roleChanged, stateChanged and
 * whyNotAllowedToPokeChanged once each with the participant's current values.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.AssignmentState;

public class ReviewParticipantAdapter implements IReviewParticipantListener {
    @Override
    public void roleChanged(IReviewParticipant participant, IRole newRole) {
    }

    @Override
    public void stateChanged(IReviewParticipant participant, AssignmentState newState) {
    }

    @Override
    public void whyNotAllowedToPokeChanged(IReviewParticipant participant, String newValue) {
    }

    /**
     * Registers nothing; it only reads three getters and forwards their results, null included.
     */
    public static void init(IReviewParticipant participant, IReviewParticipantListener listener) {
        listener.roleChanged(participant, participant.getRole());
        listener.stateChanged(participant, participant.getState());
        listener.whyNotAllowedToPokeChanged(participant, participant.getWhyNotAllowedToPoke());
    }
}
