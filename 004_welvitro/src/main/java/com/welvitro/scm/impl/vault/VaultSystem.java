/*
 * Describes Vault to the SCM layer as a singleton with fixed names, and with no diffs, atomic
 * changelists, server mapping or access checks. Client configurations need a profile or a server
 * in the options. The plain variant throws ScmConfigurationException without one, and the checkout
 * variant returns null instead. Otherwise both build a VaultClientConfiguration around a new
 * VaultServerConnection. The displayed configuration joins the server and repository parameters.
 */
package com.welvitro.scm.impl.vault;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Vault: the checked-out or changed files of working folders, read through a login to the server
 * and repository of the vault options (or of a stored profile).
 */
public enum VaultSystem implements IScmSystem {
	INSTANCE;
	public static final String TOKEN = "vault";

	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) {
	}

	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	public String formatChangelist(String changeId) {
		return changeId;
	}

	/**
	 * For example server "http://vault" and repository "Main" give "http://vault - Main".
	 */
	public String formatClientConfiguration(IScmConnectionParameters params) {
		// A null server shows as empty. An empty repository is left out together with its
		// separator, so server "vault1" alone gives "vault1".
		String config = StringUtils.defaultString(params.getConfigA());
		if (StringUtils.isNotEmpty(params.getConfigB())) {
			config += " - " + params.getConfigB();
		}
		return config;
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	/**
	 * Logs in; needs a profile or a server.
	 */
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// Blank means null, empty or whitespace only, so a profile of spaces with no server is
		// refused.
		if (StringUtils.isBlank(options.getVaultProfile()) && StringUtils.isBlank(options.getVaultServer())) {
			throw new ScmConfigurationException("Neither a Vault profile nor a Vault server is set");
		}
		// The connection also takes user, password and proxy settings from the same options.
		return new VaultClientConfiguration(new VaultServerConnection(options), monitor);
	}

	/**
	 * Null when neither a profile nor a server is set, so a work area is not taken for Vault
	 * without one.
	 */
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// The checkout file plays no part here. Null options also give null.
		if (options == null || (StringUtils.isBlank(options.getVaultProfile()) && StringUtils.isBlank(options.getVaultServer()))) {
			return null;
		}
		return getClientConfiguration(options, askUser, monitor);
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		// Two labels, for the server and repository parameters that formatClientConfiguration
		// joins.
		return new ScmConnectionParameterLabels("Server", "Repository");
	}

	public String getLocalAtomicChangelistsText() {
		// Null texts go with both atomic-changelist support methods returning false.
		return null;
	}

	public String getName() {
		return "Vault";
	}

	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "SourceGear";
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}

	public boolean supportsDiffs() {
		return false;
	}

	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}
}
