/*
 * Wraps a list of ReviewInfo entries as one response object.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public interface ReviewsFindResponse {

    public List<ReviewInfo> getReviews();

    public void setReviews(List<ReviewInfo> reviews);

}
