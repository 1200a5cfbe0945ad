/*
 * Request holding a review id and a single Assignment, where AssignmentsRequest holds a list.
 */
package com.welvitro.jsonrpc.review;

public interface AssignReviewPoolRequest extends HasReviewId {

    public Assignment getAssignment();
    public void setAssignment(Assignment assignment);
}
