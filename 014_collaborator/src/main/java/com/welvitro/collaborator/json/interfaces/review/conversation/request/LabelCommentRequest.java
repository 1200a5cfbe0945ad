/*
 * Pairs comment text with a location given by a label string within a path and version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;

public interface LabelCommentRequest extends BaseCommentRequest, LabelLocation {
}
