/*
 * Group result object carrying everything an edit request holds, plus built-in, sync and all-users
 * flags and a numeric level.
 */
package com.welvitro.jsonrpc.group;

/**
 * GroupDescription service result object.
 *
 */
public interface GroupDescription extends EditGroupRequest {

	void setBuiltIn(Boolean builtIn);

	Boolean isBuiltIn();

	void setSync(Boolean sync);

	Boolean isSync();

	void setAllUsers(Boolean allUsers);

	Boolean isAllUsers();

	void setLevel(Integer level);

	Integer getLevel();
}
