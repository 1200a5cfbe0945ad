/*
 * Carries a review id and a host guid, in the same string form as CommitInfo's host guid.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface LocalFilesRequest extends HasReviewId
{
	String getHostGuid();

	void setHostGuid(String hostGuid);
}
