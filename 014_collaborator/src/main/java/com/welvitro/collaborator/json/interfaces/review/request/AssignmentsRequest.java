/*
 * Sends a list of Assignment values for one review, and nothing here stops that list from being
 * empty or null.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.response.Assignment;

import java.util.List;

public interface AssignmentsRequest extends HasReviewId
{
	List<Assignment> getAssignments();

	void setAssignments(List<Assignment> assignments);
}
