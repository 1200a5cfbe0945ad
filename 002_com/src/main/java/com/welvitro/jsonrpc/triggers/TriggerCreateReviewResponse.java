/*
 * Trigger response that adds a review id and a display message to the base success and error
 * fields.
 */
package com.welvitro.jsonrpc.triggers;

public interface TriggerCreateReviewResponse extends TriggerBaseResponse
{
	Integer getReviewId();

	void setReviewId( Integer reviewId );

	String getReviewDisplayMessage();

	void setReviewDisplayMessage( String reviewDisplayMessage );
}
