/*
 * Pairs comment text with a review-level location: the review id plus Location members.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;

public interface ReviewCommentRequest extends BaseCommentRequest, ReviewLocation {
}
