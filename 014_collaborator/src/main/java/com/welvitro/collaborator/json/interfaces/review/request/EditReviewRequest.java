/*
 * Combines the BaseReview fields with the id of the review to change.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface EditReviewRequest extends BaseReview, HasReviewId
{

}
