/*
 * Wraps a list of ReviewTemplate entries as one response object.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public interface ReviewTemplateResponse {

    public List<ReviewTemplate> getReviewTemplates();

    public void setReviewTemplates(List<ReviewTemplate> reviewTemplates);

}
