/*
 * Mixin for a nullable Integer version id that ReviewFileRequest-style types can share.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface HasVersionId
{
	Integer getVersionId();

	void setVersionId(Integer versionId);
}
