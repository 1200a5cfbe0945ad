/*
 * Version with its own id and a base version of the same type, so versions can link back through
 * getBaseVersion.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface ReviewVersion extends BaseVersionDescriptor
{
	Integer getId();

	void setId(Integer id);

	ReviewVersion getBaseVersion();

	void setBaseVersion(ReviewVersion baseVersion);
}
