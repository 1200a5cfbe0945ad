/*
 * Carries only a review id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface MoveReviewToAnnotatePhaseRequest extends HasReviewId
{
}
