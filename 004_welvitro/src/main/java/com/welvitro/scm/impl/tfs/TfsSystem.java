/*
 * Describes Team Foundation Server to the SCM layer as a singleton with fixed names and texts. It
 * supports local and submitted atomic changelists, but no diffs, server mapping or access checks.
 * Both getClientConfiguration methods check the collection URL with TfsCore and build a
 * TfsClientConfiguration from the options; the checkout variant first returns null when no URL is
 * set. The displayed configuration is the collection URL taken from the first connection
 * parameter.
 */
package com.welvitro.scm.impl.tfs;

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
 * Team Foundation Server: submitted changesets, shelvesets as local changelists and the pending
 * changes of a workspace, all read through the collection URL of the tfs options.
 */
public enum TfsSystem implements IScmSystem {
	INSTANCE;
	public static final String TOKEN = "tfs";

	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	/**
	 * Empty, in line with supportsCheckingAccessPermission returning false.
	 */
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) {
	}

	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	public String formatChangelist(String changeId) {
		return changeId;
	}

	/**
	 * The collection URL.
	 */
	public String formatClientConfiguration(IScmConnectionParameters params) {
		// A null first parameter is shown as an empty string.
		return StringUtils.defaultString(params.getConfigA());
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// A URL that TfsCore rejects stops the call before any configuration is built.
		TfsCore.checkCollectionUrl(options.getTfsCollection());
		return new TfsClientConfiguration(options);
	}

	/**
	 * Null when no collection URL is set, so a work area is not taken for TFS without one.
	 */
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// The checkout file is not looked at; only the options decide. Null options also give
		// null.
		if (options == null || StringUtils.isBlank(options.getTfsCollection())) {
			return null;
		}
		return getClientConfiguration(options, askUser, monitor);
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return new ScmConnectionParameterLabels("Collection URL");
	}

	public String getLocalAtomicChangelistsText() {
		return "Shelvesets";
	}

	public String getName() {
		return "Team Foundation Server";
	}

	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	public String getSubmittedAtomicChangelistsText() {
		return "Changesets";
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		// No other token selects this system.
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "Microsoft";
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}

	public boolean supportsDiffs() {
		return false;
	}

	public boolean supportsLocalAtomicChangelists() {
		return true;
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return true;
	}
}
