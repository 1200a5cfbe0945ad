package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.AssignmentState;

/**
 * Participant of Review Summary
 */
public interface IReviewParticipant extends ICustomFieldTarget {
    IReviewSummary getReviewSummary();

    IContributor getUser();

    IRole getRole();

    AssignmentState getState();

    /**
     * Reason text for the poke action; updates arrive through whyNotAllowedToPokeChanged.
     */
    String getWhyNotAllowedToPoke();

    void addParticipantListener(IReviewParticipantListener listener);

    void removeParticipantListener(IReviewParticipantListener listener);
}
