/*
 * Describes one file version: its SCM version name, SCM and local paths, change action, source,
 * MD5 string, version id and changelist commit id, plus commit info from HasCommitInfo.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface BaseVersionDescriptor extends HasCommitInfo
{
	String getScmVersionName();

	void setScmVersionName(String scmVersionId);

	String getScmPath();

	void setScmPath(String scmPath);

	String getLocalPath();

	void setLocalPath(String localPath);

	Action getAction();

	void setAction(Action action);

	Source getSource();

	void setSource(Source source);

	String getMd5();

	void setMd5(String md5);

	/**
	 * This pair has the same signature as HasVersionId, although this interface does not extend
	 * it.
	 */
	Integer getVersionId();

	void setVersionId(Integer versionId);

	/**
	 * Boxed Integer, so the value may be null.
	 */
	Integer getChangelistCommitId();

	void setChangelistCommitId(Integer changelistId);
}
