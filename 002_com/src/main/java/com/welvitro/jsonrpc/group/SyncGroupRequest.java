/*
 * Parameter for a group sync: a user login, Boolean switches for deleting groups and creating
 * users, and raw XML bytes.
 */
package com.welvitro.jsonrpc.group;

/**
 * SyncGroupRequest service parameter.
 *
 */
public interface SyncGroupRequest {

	String getUserLogin();

	void setUserLogin(String userLogin);

	Boolean getDeleteGroups();

	void setDeleteGroups(Boolean deleteGroups);

	Boolean getCreateUsers();

	void setCreateUsers(Boolean createUsers);

	byte[] getSyncXmlBytes();

	void setSyncXmlBytes(byte[] syncXmlBytes);
}
