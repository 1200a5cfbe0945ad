/*
 * Describes AccuRev to the generic SCM layer through one shared, stateless instance: display
 * names, the "accurev" token and its "ar" alias, which features are supported, how versions,
 * changelists and connection settings are shown as text, and how a client configuration is built.
 * The two getClientConfiguration overloads both build an AccuRevClientConfiguration and turn its
 * communication errors into ScmConfigurationException. The working-directory overload returns null
 * instead when the directory is not inside a workspace or the command-line tool is missing.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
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
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class AccuRevSystem implements IScmSystem {

	public static final String TOKEN = "accurev";
	public static final AccuRevSystem INSTANCE = new AccuRevSystem();
	private static final Set<String> TOKEN_ALIASES = Collections.singleton("ar");

	/**
	 * The two labels name config A and config B, in the same order that formatClientConfiguration
	 * joins them.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels("Server Hostname", "Depot");

	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>("Server path", "Version");

	@Override
	public String getName() {
		return "AccuRev";
	}

	@Override
	public String getToken() {
		return TOKEN;
	}

	@Override
	public Set<String> getTokenAliases() {
		return TOKEN_ALIASES;
	}

	@Override
	public String getVendorName() {
		return "AccuRev";
	}

	@Override
	public String getSubmittedAtomicChangelistsText() {
		return "Transactions";
	}

	@Override
	public String getLocalAtomicChangelistsText() {
		// Null pairs with supportsLocalAtomicChangelists returning false.
		return null;
	}

	@Override
	public boolean supportsSubmittedAtomicChangelists() {
		return true;
	}

	@Override
	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	@Override
	public boolean supportsDiffs() {
		return true;
	}

	@Override
	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	public Properties getRequiredConnectionProperties() {
		// A new, empty Properties object is returned on each call, so callers may change it
		// without affecting later calls.
		return new Properties();
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor progressMonitor) throws ScmConfigurationException {
		try {
			// No working directory is passed, so the configuration is not tied to a workspace.
			return new AccuRevClientConfiguration(options, null, progressMonitor);
		} catch (ScmCommunicationException e) {
			throw new ScmConfigurationException(e.getMessage(), e);
		}
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(File workingDir, IScmOptions options, IAskUser askUser, IProgressMonitor progressMonitor) throws ScmConfigurationException {
		try {
			AccuRevClientConfiguration config = new AccuRevClientConfiguration(options, workingDir, progressMonitor);
			// A null top directory means workingDir is not inside a workspace, and null tells the
			// caller that AccuRev does not apply here.
			return config.getWorkspaceTopDirectory() != null ? config : null;
		} catch (CommandLineExeMissingException e) {
			// A missing executable is treated the same as "not an AccuRev workspace" rather than
			// as a configuration error.
			return null;
		} catch (ScmCommunicationException e) {
			throw new ScmConfigurationException(e.getMessage(), e);
		}
	}

	@Override
	public String formatVersion(String atomicTransactionId) {
		// For example, transaction id "42" is shown as "v42".
		return "v" + atomicTransactionId;
	}

	@Override
	public String formatChangelist(String changelistId) {
		// For example, changelist "42" is shown as "t42".
		return "t" + changelistId;
	}

	@Override
	public String formatClientConfiguration(IScmConnectionParameters config) {
		// Null or empty parts are replaced with placeholders, so config A "build1" with an empty
		// config B gives "build1:<depot>".
		String serverName = StringUtils.defaultIfEmpty(config.getConfigA(), "<server>");
		String depot = StringUtils.defaultIfEmpty(config.getConfigB(), "<depot>");
		return serverName + ":" + depot;
	}

	@Override
	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	@Override
	public Tuple<String> getNamedVersionDescription() {
		return NAMED_VERSION_DESCRIPTION;
	}

	@Override
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String client, InetAddress workstationIP, IProgressMonitor progressMonitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
	}

	@Override
	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	@Override
	public void initializeServer(IScmServer server, IScmConnectionParameters config) {
	}
}
