/*
 * Same shape as the SVN request, except that it is keyed by an Integer review id instead of a
 * changelist id.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public interface TFSTriggerReviewsByIdRequest extends TriggerBaseRequest {

	List<String> getPaths();

	void setPaths(List<String> paths);

	Integer getReviewId();

	void setReviewId(Integer reviewId);
}
