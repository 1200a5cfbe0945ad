/*
 * A Location that also carries a review id; it adds no members.
 */
package com.welvitro.jsonrpc.review;

public interface ReviewLocation 
	extends HasReviewId, Location
{
}
