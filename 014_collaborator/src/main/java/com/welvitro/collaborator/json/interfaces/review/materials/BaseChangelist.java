/*
 * Adds the SCM kind behind a changelist to the commit info and changelist id it inherits.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface BaseChangelist extends HasCommitInfo, HasChangelistId
{
	ScmToken getScmToken();

	void setScmToken(ScmToken scmToken);
}
