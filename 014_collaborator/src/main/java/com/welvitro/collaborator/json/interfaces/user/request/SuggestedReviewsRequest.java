/*
 * Query for suggested reviews, given a string changelist id, a SuggestionType of upload or commit,
 * and an Integer result cap.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface SuggestedReviewsRequest {

	public void setChangelistId(String changelistId);
	public String getChangelistId();

	public void setSuggestionType(SuggestionType suggestionType);
	public SuggestionType getSuggestionType();

	/**
	 * The cap is a boxed Integer, so it may be left null.
	 */
	public void setMaxResults(Integer maxResults);
	public Integer getMaxResults();
}
