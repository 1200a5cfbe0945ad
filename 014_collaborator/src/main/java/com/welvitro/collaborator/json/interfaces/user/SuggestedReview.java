/*
 * One suggested review: the review id from HasReviewId plus a changelist flag, a last-modified
 * java.util.Date and display text.
 */
package com.welvitro.collaborator.json.interfaces.user;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.Date;

public interface SuggestedReview extends HasReviewId {

    public void setContainsChangelist(Boolean containsChangelist);

    public Boolean getContainsChangelist();

    public void setLastModified(Date lastModified);

    public Date getLastModified();

    public void setDisplayText(String displayText);

    public String getDisplayText();
}
