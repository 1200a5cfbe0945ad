/*
 * Pairs a user login with a role's system name, both strings, to assign that user to that review
 * role; each stays null until set.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * Assigns a user to a role of a review.
 */
public class UserAssignmentBySpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userLogin;
	private String roleSystemName;

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public String getRoleSystemName() {
		return roleSystemName;
	}

	public void setRoleSystemName(String roleSystemName) {
		this.roleSystemName = roleSystemName;
	}
}
