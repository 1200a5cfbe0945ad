/*
 * Response wrapping a list of member descriptions, so one group's users, admins and subgroups
 * share a single list.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

public interface GroupMemberListResponse
{

	List<GroupMemberDescription> getGroupMemberList();

	void setGroupMemberList( List<GroupMemberDescription> members );

}
