/*
 * Request that carries only the comment identifier inherited from HasCommentId.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.HasCommentId;

public interface RedactCommentRequest extends HasCommentId {
}
