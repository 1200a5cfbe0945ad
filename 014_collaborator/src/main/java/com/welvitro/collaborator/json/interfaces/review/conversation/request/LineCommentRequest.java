/*
 * Pairs comment text with a line number inside a path and version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;

public interface LineCommentRequest extends BaseCommentRequest, LineLocation {
}
