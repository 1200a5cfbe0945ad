/*
 * Asks to add changelists to the review given by HasReviewId. Each ChangelistDescriptor carries
 * its own versions.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;

import java.util.List;

public interface AddFilesRequest extends HasReviewId
{
	List<ChangelistDescriptor> getChangelists();

	void setChangelists(List<ChangelistDescriptor> changelists);

	/**
	 * Request-level zip name, separate from the zip name on each ChangelistDescriptor.
	 */
	String getZipName();

	void setZipName(String zipName);

	/**
	 * Boxed Booleans, so null is a third state next to true and false, and readers must handle all
	 * three.
	 */
	Boolean getPostCommit();

	void setPostCommit(Boolean postCommit);

	Boolean getSkipIfExists();

	void setSkipIfExists(Boolean skipIfExists);
}
