/*
 * Adds display fields to a version descriptor: id, comment, date, name, file and change type,
 * title, page count, version type, path and author.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface Version extends BaseVersionDescriptor
{
	Integer getId();

	void setId(Integer id);

	/**
	 * This is a version-level comment, separate from the comment in CommitInfo, which is reached
	 * through getCommitInfo.
	 */
	String getComment();

	void setComment(String comment);

	/**
	 * The date here is a String, unlike the java.util.Date in CommitInfo, so any conversion is
	 * left to the code that reads it.
	 */
	String getDate();

	void setDate(String date);

	String getName();

	void setName(String name);

	String getFileType();

	void setFileType(String fileType);

	String getChangeType();

	void setChangeType(String changeType);

	String getTitle();

	void setTitle(String title);

	/**
	 * Boxed Integer, so it may be null.
	 */
	Integer getNumPages();

	void setNumPages(Integer numPages);

	String getVersionType();

	void setVersionType(String versionType);

	String getPath();

	void setPath(String path);

	String getAuthor();

	void setAuthor(String author);
}
