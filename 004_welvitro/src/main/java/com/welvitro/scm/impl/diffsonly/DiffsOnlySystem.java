/*
 * Declares the capabilities of a diffs-only SCM system: diffs are supported, while submitted and
 * local atomic changelists and access checks are not. Version numbers pass through formatting
 * unchanged, changelists show as "N/A" and connection parameters as an empty string. No client
 * configuration is created here, server initialization does nothing, and connection parameters
 * never map to a server.
 */
package com.welvitro.scm.impl.diffsonly;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class DiffsOnlySystem implements IScmSystem {
	/**
	 * One label set created when the class loads and returned by getClientConfigurationLabels for
	 * every instance.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels();

	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}

	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	public boolean supportsDiffs() {
		return true;
	}

	public String getLocalAtomicChangelistsText() {
		return null;
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	public String formatChangelist(String changeId) {
		return "N/A";
	}

	public String formatClientConfiguration(IScmConnectionParameters params) {
		return "";
	}

	/**
	 * Returns null instead of throwing, so callers have to handle a missing configuration
	 * themselves.
	 */
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		return null;
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
		// nothing to initialize
	}

	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
		// no way to check; assume OK
	}

	/**
	 * Always false, so no connection parameters are ever matched to a server of this system.
	 */
	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}
}
