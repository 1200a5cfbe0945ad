/*
 * Carries the found reviews as a list of ReviewInfo entries.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewsFindResponse
{
	List<ReviewInfo> getReviews();
	void setReviews( List<ReviewInfo> value );
}
