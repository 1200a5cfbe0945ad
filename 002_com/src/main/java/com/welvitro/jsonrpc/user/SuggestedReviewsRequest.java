/*
 * Asks for suggested reviews for a changelist id string, of a given SuggestionType, with a boxed
 * Integer cap on the number of results.
 */
package com.welvitro.jsonrpc.user;

public interface SuggestedReviewsRequest
{
  void setChangelistId( String changelistId );

  String getChangelistId();

  void setSuggestionType( SuggestionType suggestionType );

  SuggestionType getSuggestionType();

  void setMaxResults( Integer maxResults );

  Integer getMaxResults();
}
