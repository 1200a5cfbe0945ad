/*
 * Summary request that joins a review id, client build data and a client guid with an update
 * token, an active flag and per-key consolidation methods.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.materials.ConsolidationMethod;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;
import com.welvitro.collaborator.json.interfaces.user.request.ClientGuidRequest;

import java.util.Map;

public interface ReviewSummaryRequest extends HasReviewId, ClientBuildRequest, ClientGuidRequest
{
	String getUpdateToken();

	void setUpdateToken(String updateToken);

	/**
	 * Boxed Boolean, so it may be null.
	 */
	Boolean getActive();

	void setActive(Boolean active);

	/**
	 * The Map holds at most one ConsolidationMethod per string key, and setting a key again
	 * replaces its method.
	 */
	Map<String, ConsolidationMethod> getConsolidationMethods();

	void setConsolidationMethods(Map<String, ConsolidationMethod> consolidationMethods);
}
