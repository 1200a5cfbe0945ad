/*
 * Returns a list of path strings.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.response;

import java.util.List;

public interface LocalFilesResponse
{
	List<String> getPaths();

	void setPaths(List<String> paths);
}
