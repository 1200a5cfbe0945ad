/*
 * Response wrapping a list of group descriptions, one entry for each group.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

public interface GroupListResponse
{

	List<GroupDescription> getGroupList();

	void setGroupList( List<GroupDescription> groups );

}
