/*
 * Inputs for the import, namely a user login, two nullable Boolean options for deleting groups and
 * creating users, and the raw XML content as a byte array.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

/**
 * import groups from external users directory.
 */
public interface SyncGroupRequest
{
	String getUserLogin();

	void setUserLogin( String userLogin );

	Boolean getDeleteGroups();

	void setDeleteGroups( Boolean deleteGroups );

	Boolean getCreateUsers();

	void setCreateUsers( Boolean createUsers );

	byte[] getSyncXmlBytes();

	void setSyncXmlBytes( byte[] syncXmlBytes );

}
