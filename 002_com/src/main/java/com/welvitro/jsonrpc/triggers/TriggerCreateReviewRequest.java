/*
 * Trigger request for creating a review, adding a review id, an add-on-match flag, an author and
 * two message strings to the base fields.
 */
package com.welvitro.jsonrpc.triggers;

public interface TriggerCreateReviewRequest extends TriggerBaseRequest
{
	Integer getReviewId();

	void setReviewId( Integer reviewId );

	Boolean isAddOnMatch();

	void setAddOnMatch( Boolean addOnMatch );

	String getAuthor();

	void setAuthor( String author );

	String getReviewMessage();

	void setReviewMessage( String reviewMessage );

	String getChangelistDisplayMessage();

	void setChangelistDisplayMessage( String changelistDisplayMessage );
}
