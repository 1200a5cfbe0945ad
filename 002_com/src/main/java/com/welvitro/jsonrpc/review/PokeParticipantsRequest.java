package com.welvitro.jsonrpc.review;

import java.util.List;

/**
 * Request for a review id holding two separate lists of participant strings, one direct and one
 * for pools.
 */
public interface PokeParticipantsRequest extends HasReviewId {
    public List<String> getParticipants();
    public void setParticipants(List<String> participants);

    public List<String> getPoolParticipants();
    public void setPoolParticipants(List<String> poolParticipants);
}
