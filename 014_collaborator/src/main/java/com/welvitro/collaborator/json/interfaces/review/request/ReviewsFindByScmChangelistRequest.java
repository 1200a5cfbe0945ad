/*
 * Searches for reviews by SCM kind, connection parameters and SCM id, plus a review id regex
 * string and a review phase.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.materials.ScmToken;

import java.util.List;

public interface ReviewsFindByScmChangelistRequest
{
	/**
	 * Uses the same list-of-strings shape as ChangelistDescriptor's SCM connection parameters.
	 */
	List<String> getScmConnectionParameters();

	void setScmConnectionParameters(List<String> params);

	ScmToken getScmToken();

	void setScmToken(ScmToken token);

	String getScmId();

	void setScmId(String scmId);

	String getReviewIdRegex();

	void setReviewIdRegex(String reviewIdRegex);

	ReviewPhase getReviewPhase();

	void setReviewPhase(ReviewPhase reviewPhase);
}
