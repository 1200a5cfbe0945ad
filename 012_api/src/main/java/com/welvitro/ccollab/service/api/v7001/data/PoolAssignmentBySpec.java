package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * Assigns a review pool (a group) to a role of a review.
 */
public class PoolAssignmentBySpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupGuid;
	private String roleSystemName;

	public String getGroupGuid() {
		return groupGuid;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public String getRoleSystemName() {
		return roleSystemName;
	}

	public void setRoleSystemName(String roleSystemName) {
		this.roleSystemName = roleSystemName;
	}
}
