/*
 * Extends the summary request with a boxed version id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public interface ReviewFileRequest extends ReviewSummaryRequest
{
	Integer getVersionId();

	void setVersionId(Integer versionId);
}
