/*
 * Supplies suggested reviews for an SCM changelist id, along with text describing the suggestion.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public interface IReviewSuggestor {

	String getSuggestionDescription();

	SuggestedReviews getSuggestedReviews(String scmChangelistId) throws CollabClientException;
}
