/*
 * One member entry, made of the inherited guid, a display name and a TYPE of USER, ADMIN or GROUP.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface GroupMemberDescription extends HasGuid
{

	String getName();

	void setName( String name );

	TYPE getType();

	void setType( TYPE type );

	public enum TYPE
	{
		USER,
		ADMIN,
		GROUP
	}

}
