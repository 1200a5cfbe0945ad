/*
 * Declares nothing itself; it combines client build data with a review id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;

public interface ReviewTemplateRequest extends ClientBuildRequest, HasReviewId
{
}
