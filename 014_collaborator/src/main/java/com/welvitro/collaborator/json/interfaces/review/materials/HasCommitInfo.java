/*
 * Mixin that gives changelists and version descriptors the same CommitInfo accessor pair.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface HasCommitInfo {
	CommitInfo getCommitInfo();

	void setCommitInfo(CommitInfo commitInfo);
}
