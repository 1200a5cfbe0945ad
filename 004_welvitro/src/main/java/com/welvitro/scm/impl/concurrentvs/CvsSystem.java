/*
 * Describes CVS to the rest of the tool as one enum constant: fixed names, capability flags (diffs
 * only, no atomic changelists and no access checks) and a way to find a client configuration.
 * Finding one reads the CVS/Root admin file of a directory, lets a non-blank cvs-root option
 * replace it, and pairs the result with the cvs executable option in a CvsClientConfiguration. The
 * overload without a file looks in the default working directory and turns a null into an error.
 * Versions and changelists pass through unchanged, and a server configuration prints as its first
 * parameter alone.
 */
package com.welvitro.scm.impl.concurrentvs;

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
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * CVS, through the cvs executable. A directory belongs to CVS when it has a CVS/Root file.
 */
public enum CvsSystem implements IScmSystem {

	/**
	 * The one instance through which callers reach CVS; the type holds only static final values,
	 * so it keeps no state between calls.
	 */
	INSTANCE;

	/**
	 * The short key that getToken returns; getTokenAliases adds no other spelling.
	 */
	public static final String TOKEN = "cvs";

	/**
	 * A single label, for the CVSROOT string that formatClientConfiguration prints from
	 * getConfigA.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels("CVSROOT");

	public String getName() {
		return "CVS";
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "Open Source";
	}

	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	public String getLocalAtomicChangelistsText() {
		return null;
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return false;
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

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser auth, IProgressMonitor progress)
			throws ScmConfigurationException {
		// Only the default working directory is looked at; no option picks another directory here.
		File dir = PathUtils.getDefaultWorkingDirectory();
		IScmClientConfiguration config = getClientConfiguration(dir, options, auth, progress);
		// Null means no CVS/Root was found, which this overload reports as an error naming the
		// directory, while the File overload returns null so callers can probe.
		if (config == null) {
			throw new ScmConfigurationException("Couldn't verify CVS configuration. Is " + dir + " a CVS working directory?");
		}
		return config;
	}

	/**
	 * Null when the directory (or the file's directory) is not a CVS working directory. The
	 * "cvs-root" option overrides the CVS/Root file.
	 */
	public IScmClientConfiguration getClientConfiguration(File file, IScmOptions options, IAskUser auth, IProgressMonitor progress)
			throws ScmConfigurationException {
		try {
			// A plain file, or a path that is not an existing directory, is judged by its parent;
			// getAbsoluteFile comes first so that a bare name such as "a.txt" still has a parent.
			File dir = file.isDirectory() ? file.getAbsoluteFile() : file.getAbsoluteFile().getParentFile();
			String root = CvsClientConfiguration.readAdminFile(dir, "Root");
			// No Root admin file means the directory is not a CVS working directory, so the lookup
			// answers null, not an error.
			if (root == null) {
				return null;
			}
			// The option only wins when it has non-blank text, and only once CVS/Root exists: "  "
			// keeps the file's root, and a directory without the file stays null whatever the
			// option says.
			if (StringUtils.isNotBlank(options.getCvsRoot())) {
				root = options.getCvsRoot();
			}
			return new CvsClientConfiguration(options.getCvsExe(), dir, root);
		} catch (IOException e) {
			// A failure to read the admin file becomes a configuration error that keeps the
			// IOException as its cause.
			throw new ScmConfigurationException("Error reading CVS/Root: " + e.getMessage(), e);
		} finally {
			// Runs on every path, whether the lookup returns a configuration, returns null or
			// throws.
			if (progress != null) {
				progress.done();
			}
		}
	}

	public String formatVersion(String version) {
		return version;
	}

	public String formatChangelist(String version) {
		return version;
	}

	public String formatClientConfiguration(IScmConnectionParameters serverConfig) {
		// A null first parameter prints as an empty string.
		return StringUtils.defaultString(serverConfig.getConfigA());
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	public boolean canMapToServer(IScmConnectionParameters serverConfig) {
		// Always false, so servers are never mapped and initializeServer has nothing to do.
		return false;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters serverConfig) {
	}

	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	public void checkAccessPermission(IScmOptions options, IAskUser auth, String serverUser, String serverName,
			InetAddress userAddress, IProgressMonitor progress)
			throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
		// Access permission checks are not supported for CVS
	}
}
