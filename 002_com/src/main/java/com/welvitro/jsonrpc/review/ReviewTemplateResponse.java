/*
 * Carries the list of ReviewTemplate objects as one settable property.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewTemplateResponse
{
	List<ReviewTemplate> getReviewTemplates();
	void setReviewTemplates(List<ReviewTemplate> value);
}
