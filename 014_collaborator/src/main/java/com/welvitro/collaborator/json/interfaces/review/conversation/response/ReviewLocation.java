/*
 * Base of the location chain: combines a review id with Location, and VersionLocation builds on
 * it.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.conversation.Location;

public interface ReviewLocation extends HasReviewId, Location {
}
