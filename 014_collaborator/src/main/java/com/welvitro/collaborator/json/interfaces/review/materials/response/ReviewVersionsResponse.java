/*
 * Returns a review's material grouped into ReviewChangelist entries, each holding its own
 * ReviewVersion list.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.response;

import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;

import java.util.List;

public interface ReviewVersionsResponse
{
	List<ReviewChangelist> getChangelists();

	void setChangelists(List<ReviewChangelist> changelists);
}
