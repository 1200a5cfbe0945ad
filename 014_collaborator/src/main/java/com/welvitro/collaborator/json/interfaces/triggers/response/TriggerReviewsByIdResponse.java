/*
 * Batch response that pairs the base success and error fields with a list of ReviewResponse
 * entries and a list of VersionResponse entries.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

import java.util.List;

public interface TriggerReviewsByIdResponse extends TriggerBaseResponse {

	List<ReviewResponse> getReviewList();

	void setReviewList(List<ReviewResponse> reviewList);

	List<VersionResponse> getVersionList();

	void setVersionList(List<VersionResponse> versionList);
}
