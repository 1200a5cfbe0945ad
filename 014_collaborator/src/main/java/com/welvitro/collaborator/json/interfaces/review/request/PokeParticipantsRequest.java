/*
 * Names a review and two string lists, one for participants and one for pool participants.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.List;

public interface PokeParticipantsRequest extends HasReviewId
{
    List<String> getParticipants();

    void setParticipants(List<String> participants);

    List<String> getPoolParticipants();

    void setPoolParticipants(List<String> poolParticipants);
}
