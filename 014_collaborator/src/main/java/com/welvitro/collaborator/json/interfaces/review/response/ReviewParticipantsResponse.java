/*
 * Wraps a list of Assignment records, each pairing a user and a pool guid with a Role.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public interface ReviewParticipantsResponse {

    public List<Assignment> getAssignments();

    public void setAssignments(List<Assignment> assignments);

}
