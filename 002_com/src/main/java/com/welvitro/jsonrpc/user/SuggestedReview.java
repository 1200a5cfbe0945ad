/*
 * One suggested review: beyond what HasReviewId provides, it holds a changelist flag, a
 * last-modified Date and display text.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.HasReviewId;

import java.util.Date;

public interface SuggestedReview extends HasReviewId
{
  void setContainsChangelist( Boolean containsChangelist );

  Boolean getContainsChangelist();

  void setLastModified( Date lastModified );

  Date getLastModified();

  void setDisplayText( String displayText );

  String getDisplayText();
}
