/*
 * Carries a single Assignment for the review given by HasReviewId; AssignmentsRequest is the list
 * form.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.response.Assignment;

public interface AssignReviewPoolRequest extends HasReviewId
{

    Assignment getAssignment();

    void setAssignment(Assignment assignment);
}
