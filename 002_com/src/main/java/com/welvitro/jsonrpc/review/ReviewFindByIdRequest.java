package com.welvitro.jsonrpc.review;

/**
 * Carries only the inherited review id and declares no members of its own.
 */
public interface ReviewFindByIdRequest	
	extends HasReviewId
{
}
