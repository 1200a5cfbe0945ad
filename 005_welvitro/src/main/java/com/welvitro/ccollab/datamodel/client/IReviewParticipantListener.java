/*
 * Change callbacks for a participant's role, assignment state and poke permission text, each
 * passing the participant and the new value.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.AssignmentState;

public interface IReviewParticipantListener {
    void roleChanged(IReviewParticipant participant, IRole newRole);

    void stateChanged(IReviewParticipant participant, AssignmentState newState);

    void whyNotAllowedToPokeChanged(IReviewParticipant participant, String newValue);
}
