/*
 * Request pairing the inherited guid with a memberGuid, naming the member by guid.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface GroupMemberRequest extends HasGuid
{

	void setMemberGuid( String memberGuid );

	String getMemberGuid();

}
