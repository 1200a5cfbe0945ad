/*
 * Carries nothing beyond the review id inherited from HasReviewId.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface DismissCommitTodoRequest extends HasReviewId {

}
