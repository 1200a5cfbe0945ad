/*
 * Request pairing the inherited guid with a member named by login rather than by guid.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface UserMemberRequest extends HasGuid
{

	void setMemberLogin( String memberLogin );

	String getMemberLogin();

}
