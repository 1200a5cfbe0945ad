/*
 * Request by review id, with an until value chosen from ReviewActivityType.
 */
package com.welvitro.jsonrpc.review;

public interface ReviewPhaseRequest 
	extends HasReviewId
{
	enum ReviewActivityType {
		ANY,
		AUTHOR,
		FILE,
		POKE
	}

	void setUntil( ReviewActivityType value );
	ReviewActivityType getUntil();
}
