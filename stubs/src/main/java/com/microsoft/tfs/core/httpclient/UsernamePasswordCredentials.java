// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.httpclient;

public class UsernamePasswordCredentials implements Credentials {
	private final String userName;
	private final String password;

	public UsernamePasswordCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
