/*
 * Request holding a review id and a list of Assignment entries.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface AssignmentsRequest extends HasReviewId {
    public List<Assignment> getAssignments();
    public void setAssignments(List<Assignment> assignments);
}
