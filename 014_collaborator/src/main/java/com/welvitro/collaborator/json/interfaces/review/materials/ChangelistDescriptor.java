/*
 * Describes a changelist to add to a review. It holds its versions, a separately created version,
 * SCM connection parameters, a zip name and log lines, on top of the SCM kind, commit info and
 * changelist id from BaseChangelist.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import java.util.List;

public interface ChangelistDescriptor extends BaseChangelist
{
	List<VersionDescriptor> getVersions();

	void setVersions(List<VersionDescriptor> versionDescriptors);

	/**
	 * Typed as BaseVersionDescriptor, unlike the list entries, so it has no base version link.
	 */
	BaseVersionDescriptor getVersionCreated();

	void setVersionCreated(BaseVersionDescriptor versionCreated);

	List<String> getScmConnectionParameters();

	void setScmConnectionParameters(List<String> scmConnectionParameters);

	String getZipName();

	void setZipName(String zipName);

	/**
	 * Redeclared from HasChangelistId with the same signature, so the contract does not change.
	 */
	@Override
	Integer getChangelistId();

	@Override
	void setChangelistId(Integer changelistId);

	List<String> getChangelistLog();

	void setChangelistLog(List<String> changelistLog);
}
