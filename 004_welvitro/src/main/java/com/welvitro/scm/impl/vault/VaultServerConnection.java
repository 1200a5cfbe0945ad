/*
 * Carries the Vault connection settings, read from the options once at construction, plus the
 * client instance set after login. Profile, server, repository, user and password have setters,
 * while the proxy settings are final. isLoggedIn only tests whether a client instance has been
 * set.
 */
package com.welvitro.scm.impl.vault;

import FenvaNex.ClientInstance;
import com.welvitro.beans.IScmOptions;

/**
 * Where and as whom to log in to Vault, from the vault options; a stored profile, when named,
 * fills in server, repository and login at login. Logged in once it holds a client instance.
 */
public class VaultServerConnection {
	private String profileName;
	private String serverUrl;
	private String repositoryName;
	private String userName;
	/**
	 * The transient fields, both passwords and the client instance, are left out by Java
	 * serialization.
	 */
	private transient String password;
	private final String proxyDomain;
	private final String proxyServer;
	private final String proxyPort;
	private final String proxyUser;
	private final transient String proxyPassword;
	/**
	 * Null until setClientInstance is called. Setting it back to null makes isLoggedIn false
	 * again.
	 */
	private transient ClientInstance clientInstance;

	public VaultServerConnection(IScmOptions options) {
		this.profileName = options.getVaultProfile();
		this.serverUrl = options.getVaultServer();
		this.repositoryName = options.getVaultRepo();
		this.userName = options.getVaultUser();
		this.password = options.getVaultPasswd();
		this.proxyDomain = options.getVaultProxyDomain();
		this.proxyServer = options.getVaultProxyServer();
		this.proxyPort = options.getVaultProxyPort();
		this.proxyUser = options.getVaultProxyUser();
		this.proxyPassword = options.getVaultProxyPasswd();
	}

	public boolean isLoggedIn() {
		return clientInstance != null;
	}

	public ClientInstance getClientInstance() {
		return clientInstance;
	}

	public void setClientInstance(ClientInstance clientInstance) {
		this.clientInstance = clientInstance;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Without the passwords.
	 */
	@Override
	public String toString() {
		// For example, no profile, server vault1, repository Main and user bob give "profile=null,
		// server=vault1, repository=Main, user=bob, ...". The proxy domain, port and user are not
		// printed either.
		return "profile=" + profileName + ", server=" + serverUrl + ", repository=" + repositoryName + ", user=" + userName
				+ ", proxy=" + proxyServer + ", loggedIn=" + isLoggedIn();
	}
}
