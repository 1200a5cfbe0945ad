/*
 * Carries only the review id inherited from HasReviewId.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface DeleteReviewRequest extends HasReviewId
{

}
