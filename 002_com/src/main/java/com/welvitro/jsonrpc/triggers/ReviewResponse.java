/*
 * Contract reporting one review by its id, together with a boxed completion flag.
 */
package com.welvitro.jsonrpc.triggers;

public interface ReviewResponse
{
	Integer getReviewId();

	void setReviewId( Integer reviewId );

	Boolean isCompleted();

	void setCompleted( Boolean completed );
}
