/*
 * Adds nothing to HasReviewId, so the inherited members make up its whole content.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.HasReviewId;

public interface DismissCommitTodoRequest extends HasReviewId
{
	// No properties
}
