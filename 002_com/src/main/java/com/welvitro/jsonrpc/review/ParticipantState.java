package com.welvitro.jsonrpc.review;

/**
 * Pairs a review participant id with a state string; ConversationSummary holds a list of these.
 */
public interface ParticipantState {
   public Integer getReviewParticipantId();
   public void setReviewParticipantId(Integer reviewParticipantId);
   
   public String getState();
   public void setState(String state);
}
