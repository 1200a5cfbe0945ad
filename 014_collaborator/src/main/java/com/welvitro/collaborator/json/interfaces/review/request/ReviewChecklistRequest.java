/*
 * Pairs a review id with a checklist id, both boxed Integers.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface ReviewChecklistRequest extends HasReviewId
{
	void setChecklistId(Integer checklistId);

	Integer getChecklistId();
}
