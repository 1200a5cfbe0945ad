/*
 * Pairs comment text with a version location: review id, file path and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;

public interface VersionCommentRequest extends BaseCommentRequest, VersionLocation {
}
