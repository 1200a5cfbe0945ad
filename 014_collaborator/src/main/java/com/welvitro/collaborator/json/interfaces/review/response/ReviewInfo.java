/*
 * Extends BaseReview and HasReviewId with the data of a review as read back: creation and last
 * activity dates, a ReviewPhase and a display text. ReviewInfoImpl implements it, and
 * ReviewsFindResponse returns lists of it.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.request.BaseReview;

import java.util.Date;

public interface ReviewInfo extends BaseReview, HasReviewId {

    public Date getCreationDate();

    public void setCreationDate(Date date);

    public Date getLastActivity();

    public void setLastActivity(Date date);

    public ReviewPhase getReviewPhase();

    public void setReviewPhase(ReviewPhase phase);

    public void setDisplayText(String text);

    public String getDisplayText();

}
