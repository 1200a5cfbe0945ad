/*
 * Wraps a list of ReviewChecklistItem values, a type from the parent review package, as one
 * response object.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;

import java.util.List;

public interface ReviewChecklistItemsResponse {

    public List<ReviewChecklistItem> getReviewChecklistItems();

    public void setReviewChecklistItems(List<ReviewChecklistItem> reviewChecklistItems);

}
