/*
 * Review list entry that adds Date-typed creation and last activity, the current phase and display
 * text to BaseReview and the review id.
 */
package com.welvitro.jsonrpc.review;

import java.util.Date;

public interface ReviewInfo 
	extends BaseReview, HasReviewId
{
	Date getCreationDate();
	void setCreationDate( Date value );
	
	Date getLastActivity();
	void setLastActivity( Date value );
	
	ReviewPhase getReviewPhase();
	void setReviewPhase( ReviewPhase value );
	
	void setDisplayText(String text);
	String getDisplayText();
}
