/*
 * Changelist form returned in ReviewVersionsResponse, adding its own id and a list of
 * ReviewVersion entries to the base changelist fields.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import java.util.List;

public interface ReviewChangelist extends BaseChangelist
{
	Integer getId();

	void setId(Integer id);

	List<ReviewVersion> getVersions();

	void setVersions(List<ReviewVersion> versions);
}
