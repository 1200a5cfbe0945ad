/*
 * Serializable data naming a user by login and full name; both are plain strings and stay null
 * until set.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * A user, by login and full name.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String login;
	private String fullName;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
