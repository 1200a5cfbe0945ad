/*
 * Version descriptor inside a ChangelistDescriptor, linking to a PreviousVersionDescriptor as its
 * base.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface VersionDescriptor extends BaseVersionDescriptor
{
	PreviousVersionDescriptor getBaseVersion();

	void setBaseVersion(PreviousVersionDescriptor baseVersion);
}
