/*
 * Pairs comment text with a point location: page, x, y and pin number within a version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;

public interface CoordinateCommentRequest extends BaseCommentRequest, CoordinateLocation {
}
