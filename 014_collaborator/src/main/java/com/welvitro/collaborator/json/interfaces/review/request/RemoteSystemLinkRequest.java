/*
 * Carries a review id, its own id, a remote system id and a reference string.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface RemoteSystemLinkRequest extends HasReviewId
{
	void setId(Integer id);

	Integer getId();

	void setRemoteSystemId(Integer remoteSystemId);

	Integer getRemoteSystemId();

	void setRef(String ref);

	String getRef();
}
