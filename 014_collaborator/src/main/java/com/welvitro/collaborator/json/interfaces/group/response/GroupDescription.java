/*
 * Response view of one group that inherits every create and edit accessor. It adds three flags,
 * for built-in, sync and all-users, plus an Integer level.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import com.welvitro.collaborator.json.interfaces.group.request.EditGroupRequest;

public interface GroupDescription extends EditGroupRequest
{

	void setBuiltIn( Boolean builtIn );

	Boolean isBuiltIn();

	void setSync( Boolean sync );

	Boolean isSync();

	void setAllUsers( Boolean allUsers );

	Boolean isAllUsers();

	void setLevel( Integer level );

	Integer getLevel();

}
