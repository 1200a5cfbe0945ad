/*
 * Result wrapping a list of group descriptions under one get/set pair.
 */
package com.welvitro.jsonrpc.group;

import java.util.List;

/**
 * GroupListResponse service result.
 *
 */
public interface GroupListResponse {

	List<GroupDescription> getGroupList();

	void setGroupList(List<GroupDescription> groupList);
}
