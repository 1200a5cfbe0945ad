/*
 * Result wrapping the members of a group as a list of member descriptions.
 */
package com.welvitro.jsonrpc.group;

import java.util.List;

/**
 * GroupMemberListResponse service result object.
 *
 */
public interface GroupMemberListResponse {

	List<GroupMemberDescription> getGroupMemberList();

	void setGroupMemberList(List<GroupMemberDescription> groupMemberList);
}
