/*
 * Trigger response that returns two lists beside the base fields: ReviewResponse entries and
 * VersionResponse entries.
 */
package com.welvitro.jsonrpc.triggers;

import java.util.List;

public interface TriggerReviewsByIdResponse extends TriggerBaseResponse
{
	List<ReviewResponse> getReviewList();

	void setReviewList( List<ReviewResponse> reviewResponseList );

	List<VersionResponse> getVersionList();

	void setVersionList( List<VersionResponse> versionResponseList );
}
