/*
 * Pairs a review participant id with a state, and the state is a free String rather than an enum.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public interface ParticipantState {

    public Integer getReviewParticipantId();

    public void setReviewParticipantId(Integer reviewParticipantId);

    public String getState();

    public void setState(String state);

}
