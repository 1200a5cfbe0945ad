/*
 * Review location narrowed to a path and version id. The cell, coordinate, label, line and
 * annotation locations all extend it.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface VersionLocation extends ReviewLocation {
	String getPath();

	void setPath(String path);

	Integer getVersionId();

	void setVersionId(Integer versionId);
}
