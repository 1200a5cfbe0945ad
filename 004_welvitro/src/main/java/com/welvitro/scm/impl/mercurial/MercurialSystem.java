/*
 * Presents Mercurial to the framework as a singleton with fixed names, tokens and capability
 * flags, and builds a client configuration for a directory by running hg commands. The client
 * configuration is built in steps: getClientConfiguration first checks whether the directory is
 * managed by Mercurial, and only then looks up the user name and the repository root, with each
 * command getting a third of a 300-unit progress task. The server, access-permission and
 * changelist hooks do nothing, return null or false, or hand back their input unchanged.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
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
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A concrete implementation of the Mercurial version control system. Mercurial is a
 * Distributed Version Control System (DVCS).
 */
public enum MercurialSystem implements IScmSystem {

	/**
	 * The singleton instance of the MercurialSystem class
	 */
	INSTANCE;

	private static final Log LOG = LogFactory.getLog(MercurialSystem.class);

	/**
	 * A constant used to identify Mercurial files and Mercurial file versions
	 */
	public static final String TOKEN = "mercurial";

	@Override
	public String getName() {
		return "Mercurial";
	}

	@Override
	public String getToken() {
		return TOKEN;
	}

	@Override
	public Set<String> getTokenAliases() {
		// Lets the short name "hg" stand for this system alongside TOKEN.
		return Collections.singleton("hg");
	}

	@Override
	public String getVendorName() {
		return "Open Source";
	}

	@Override
	public boolean supportsDiffs() {
		return true;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// Resolves against the default working directory; a null result there means no Mercurial
		// repository was found, and this overload turns that into an exception instead of
		// returning null.
		IScmClientConfiguration config = getClientConfiguration(PathUtils.getDefaultWorkingDirectory(), options, askUser, monitor);
		if (config == null) {
			throw new ScmConfigurationException("Couldn't verify Hg configuration. Is "
					+ PathUtils.getDefaultWorkingDirectory() + " within a Hg repository?");
		}

		return config;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(File workingCopy, IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// When given a file, work from its parent directory instead.
		if (workingCopy.isFile()) {
			workingCopy = PathUtils.getParentFile(workingCopy);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Attempting to get client configuration for file with absolute path: "
						+ workingCopy.getAbsolutePath());
			}
		}

		// The 300 units are split into three 100-unit sub-monitors: the managed check, the user
		// name and the repository root.
		monitor.beginTask("Determining client configuration", 300);
		// Stays null when the directory is not managed by Mercurial; only the single-argument
		// overload converts that into an exception.
		IScmClientConfiguration config = null;

		// Every failure of the managed check comes back as false, so a missing hg executable
		// yields a null configuration rather than an error.
		if (isManagedByMercurial(options.getMercurialExe(), workingCopy, new SubProgressMonitor(monitor, 100))) {
			String username = getUsername(options.getMercurialExe(), workingCopy, new SubProgressMonitor(monitor, 100));
			// Runs after the user name lookup, so a user name failure stops the process before the
			// root is queried.
			String repoRoot = getRepoRoot(options.getMercurialExe(), workingCopy, new SubProgressMonitor(monitor, 100));
			config = new MercurialClientConfiguration(options.getMercurialExe(), workingCopy, username, repoRoot);
		} else {
			// Record work to be done since this step wasn't executed
			monitor.worked(200);
		}

		monitor.done();

		return config;
	}

	private String getRepoRoot(File mercurialExe, File workingDir, IProgressMonitor monitor) {
		MercurialCommandRoot cmdRepoRoot = new MercurialCommandRoot(mercurialExe, workingDir);
		try {
			CommandLine.executeCommandLine(cmdRepoRoot, monitor);
		} catch (ScmCommunicationException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Error determining mercurial repository root.  Using working directory "
						+ workingDir.getAbsolutePath());
			}
		}
		// getResult can be null when hg root failed, so the absolute working directory path is
		// used instead; a failed root lookup never stops configuration.
		return StringUtils.defaultString(cmdRepoRoot.getResult(), workingDir.getAbsolutePath());
	}

	private String getUsername(File mercurialExe, File workingDir, IProgressMonitor monitor)
			throws ScmConfigurationException {
		try {
			MercurialCommandUsername cmdUsername = new MercurialCommandUsername(mercurialExe, workingDir);
			CommandLine.executeCommandLine(cmdUsername, monitor);

			// Can be null when hg printed nothing, because the command keeps a user name only from
			// a first output line.
			return cmdUsername.getResult();
		} catch (ScmCommunicationException e) {
			// Unlike the root lookup, a failure here aborts configuration, and only the message of
			// the original exception is kept.
			throw new ScmConfigurationException(e.getMessage());
		}
	}

	/**
	 * All three catch branches return false and differ only in log level: info for an uncontrolled
	 * directory, debug for a missing executable or any other communication failure.
	 */
	private boolean isManagedByMercurial(File hgExe, File targetDir, IProgressMonitor monitor) throws ScmConfigurationException {
		try {
			MercurialCommandManaged cmdManaged = new MercurialCommandManaged(hgExe, targetDir);
			CommandLine.executeCommandLine(cmdManaged, monitor);

			return cmdManaged.getResult();
		} catch (ScmUncontrolledFileException e) {
			LOG.info(e.getMessage(), e);
			return false;
		} catch (CommandLineExeMissingException e) {
			LOG.debug(e.getMessage(), e);
			return false;
		} catch (ScmCommunicationException e) {
			LOG.debug(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user,
			InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException,
			ScmCommunicationException, ScmAccessControlException {
		// Access permission checks are not supported for Mercurial
	}

	/**
	 * Reports false, which agrees with checkAccessPermission above doing nothing.
	 */
	@Override
	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	@Override
	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
		// No server specific initialization for Mercurial
	}

	@Override
	public boolean canMapToServer(IScmConnectionParameters config) {
		// Mercurial configurations never map to a server
		return false;
	}

	@Override
	public String formatClientConfiguration(IScmConnectionParameters connectionParams) {
		// Displays only the first configuration value, with null shown as an empty string.
		return StringUtils.defaultString(connectionParams.getConfigA());
	}

	@Override
	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return null;
	}

	@Override
	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	@Override
	public String formatChangelist(String changeId) {
		// Changeset ids and version numbers are displayed exactly as given.
		return changeId;
	}

	@Override
	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	@Override
	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	@Override
	public String getLocalAtomicChangelistsText() {
		return null;
	}

	/**
	 * Neither kind of atomic changelist is supported, which agrees with both changelist texts
	 * above being null.
	 */
	@Override
	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}

	@Override
	public boolean supportsLocalAtomicChangelists() {
		return false;
	}
}
