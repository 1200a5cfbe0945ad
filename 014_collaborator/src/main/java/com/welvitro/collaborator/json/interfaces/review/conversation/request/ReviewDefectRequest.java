/*
 * Pairs defect text and custom fields with a review-level location: review id plus Location
 * members.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;

public interface ReviewDefectRequest extends BaseDefectRequest, ReviewLocation {
}
