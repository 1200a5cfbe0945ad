/*
 * Asks to attach URLs to the review given by HasReviewId, with one comment for the whole list.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.List;

public interface AddUrlsRequest extends HasReviewId
{
	List<String> getUrls();

	void setUrls(List<String> urls);

	String getComment();

	void setComment(String comment);
}
