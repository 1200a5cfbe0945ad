/*
 * Holds the SuggestedReview list that UserService.getSuggestedReviews returns for a
 * SuggestedReviewsRequest, through one getter and one setter.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.SuggestedReview;

import java.util.List;

public interface SuggestedReviewsResponse
{
  void setSuggestedReviews( List<SuggestedReview> suggestedReviews );

  List<SuggestedReview> getSuggestedReviews();
}
