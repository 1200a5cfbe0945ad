/*
 * Carries one boxed aborted flag, which may be null.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public interface CommitDatabaseRequest
{
	void setAborted(Boolean aborted);

	Boolean getAborted();
}
