// Stand-in for P4Eclipse (Perforce plug-in) API (com.perforce.team.core.ConnectionParameters); only the members the project calls.
package com.perforce.team.core;

/** The settings of a connection to a Perforce server, as the plug-in fills them in. */
public class ConnectionParameters {
	private String port;
	private String user;
	private String client;
	private String password;
	private boolean savePassword;

	public String getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getClient() {
		return client;
	}

	public String getPassword() {
		return password;
	}

	public boolean savePassword() {
		return savePassword;
	}
}
