/*
 * Accessor contract for one link to a remote system: an Integer system id, a title, two Boolean
 * flags and a default project string.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

public interface AdminRemoteSystemLink {

	Integer getRemoteSystemId();

	void setRemoteSystemId(Integer remoteSystemId);

	String getTitle();

	void setTitle(String title);

	/**
	 * These flags are Boolean wrappers, so a missing value is null rather than false and must be
	 * checked before unboxing.
	 */
	Boolean isAutoAddLink();

	void setAutoAddLink(Boolean autoAddLink);

	Boolean isAutoCreateWorkItem();

	void setAutoCreateWorkItem(Boolean autoCreateWorkItem);

	String getDefaultProject();

	void setDefaultProject(String defaultProject);

}
