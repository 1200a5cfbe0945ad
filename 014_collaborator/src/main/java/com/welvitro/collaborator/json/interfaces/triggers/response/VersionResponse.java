/*
 * Describes one file version through its path, a deleted flag, an SCM version string, its content
 * and a link to the previous version.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface VersionResponse {

	String getFilePath();

	void setFilePath(String filePath);

	Boolean isDeleted();

	void setDeleted(Boolean deleted);

	String getScmVersion();

	void setScmVersion(String scmVersion);

	/**
	 * The content is a boxed Byte array, so its elements may be null, and turning it into a byte[]
	 * takes an element-by-element copy.
	 */
	Byte[] getFileContent();

	void setFileContent(Byte[] fileContent);

	/**
	 * This getter returns the same type it belongs to, so versions can chain back to earlier ones.
	 */
	VersionResponse getPreviousVersion();

	void setPreviousVersion(VersionResponse previousVersion);
}
