package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;

/**
 * User object of a hook body: "name" is the display name, "username" the login.
 */
public class GitLabUser implements RemoteSystemUser {
	private String name;
	private String username;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}
}
