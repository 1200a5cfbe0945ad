package com.welvitro.jsonrpc.review;

import java.util.List;

/**
 * Search criteria for reviews by SCM changelist: connection parameters, SCM kind, SCM id, review
 * id regex and phase.
 */
public interface ReviewsFindByScmChangelistRequest
{
	List<String> getScmConnectionParameters();
	void setScmConnectionParameters( List<String> value );
	ScmToken getScmToken();
	void setScmToken( ScmToken value );
	String getScmId();
	void setScmId( String value );
	String getReviewIdRegex();
	void setReviewIdRegex( String value );
	ReviewPhase getReviewPhase();
	void setReviewPhase( ReviewPhase value );
}
