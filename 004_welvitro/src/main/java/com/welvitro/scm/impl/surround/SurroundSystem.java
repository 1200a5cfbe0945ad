/*
 * Plugs Surround SCM into the IScmSystem interface as a single enum constant. Most methods return
 * fixed names, labels and capability flags. The one that does real work is getClientConfiguration:
 * it builds a SurroundClientConfiguration from the user's options and a checkout directory, then
 * probes it once by asking for its working directory. If the probe fails, the result is null
 * rather than an exception. The overload without a directory uses PathUtils' default working
 * directory.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Surround SCM through its command-line client sscm (on the path unless the surround exe option
 * says otherwise).
 */
public enum SurroundSystem implements IScmSystem {
	/**
	 * The only constant; every caller shares this one instance.
	 */
	INSTANCE;
	/**
	 * Returned by getToken. getTokenAliases adds no other names.
	 */
	public static final String TOKEN = "surround";

	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	/**
	 * Does nothing. supportsCheckingAccessPermission reports false for this system.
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
	 * The server (host:port).
	 */
	public String formatClientConfiguration(IScmConnectionParameters params) {
		// The first configuration value is shown as the server. A null value gives an empty string
		// instead of null.
		return StringUtils.defaultString(params.getConfigA());
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		return getClientConfiguration(PathUtils.getDefaultWorkingDirectory(), options, askUser, monitor);
	}

	/**
	 * Null when sscm is missing or the checkout is not in a Surround working directory.
	 */
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// With no exe option, the bare name "sscm" is used, so the command is looked up on the
		// system path when it runs.
		File sscmExe = options.getSurroundExe() == null ? new File("sscm") : options.getSurroundExe();
		// Boolean.TRUE.equals treats an unset single-sign-on option (null) as false.
		SurroundClientConfiguration config = new SurroundClientConfiguration(sscmExe, options.getSurroundServer(), options.getSurroundUser(),
				options.getSurroundPasswd(), Boolean.TRUE.equals(options.getSurroundSingleSignOn()), checkout);
		try {
			// Called only as a probe; its result is dropped here. A ScmCommunicationException, as
			// when sscm cannot run or the checkout is not a Surround working directory, turns into
			// a null return instead of being thrown.
			config.getWorkingDir(monitor);
		} catch (ScmCommunicationException e) {
			return null;
		}
		return config;
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return new ScmConnectionParameterLabels("Server");
	}

	public String getLocalAtomicChangelistsText() {
		return "Pending Changelists";
	}

	public String getName() {
		return "Surround SCM";
	}

	public Tuple<String> getNamedVersionDescription() {
		return new Tuple<String>("Repository Path", "Version");
	}

	public String getSubmittedAtomicChangelistsText() {
		// Null, in line with supportsSubmittedAtomicChangelists returning false.
		return null;
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "Seapine";
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}

	public boolean supportsDiffs() {
		return false;
	}

	public boolean supportsLocalAtomicChangelists() {
		// Local changelists are supported; getLocalAtomicChangelistsText labels them "Pending
		// Changelists".
		return true;
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}
}
