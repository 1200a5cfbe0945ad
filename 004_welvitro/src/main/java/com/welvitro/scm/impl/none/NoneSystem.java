/*
 * Provides the SCM system for files with no version control behind them, which are reviewed as
 * uploaded. One shared instance serves as both the system and its own client configuration, so
 * each configuration lookup hands back the same object. Revision, changelist and server queries
 * return null, empty or fixed values. Local paths are wrapped as uncontrolled checkouts. Of the
 * four supports methods, only supportsDiffs returns true.
 */
package com.welvitro.scm.impl.none;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class NoneSystem implements IScmSystem, IScmClientConfiguration {
	private static final Log LOG = LogFactory.getLog(NoneSystem.class);

	/**
	 * Default labels object, shared by every call to getClientConfigurationLabels.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels();
	/**
	 * The single instance, reachable only through this field because the constructor is private.
	 * It is built before ALIASES is assigned, so the constructor must not read ALIASES.
	 */
	public static final NoneSystem INSTANCE = new NoneSystem();
	/**
	 * Other tokens accepted for this system besides "none".
	 */
	static final Set<String> ALIASES;
	static {
		Set<String> aliases = new HashSet<String>();
		aliases.add("local");
		aliases.add("diff");
		// Wrapped as unmodifiable because getTokenAliases returns this set directly to callers.
		ALIASES = Collections.unmodifiableSet(aliases);
	}

	private NoneSystem() {
	}

	@Override
	public String getName() {
		return "Uploaded Files";
	}

	@Override
	public String getVendorName() {
		return "None";
	}

	@Override
	public String getToken() {
		return "none";
	}

	@Override
	public Set<String> getTokenAliases() {
		return ALIASES;
	}

	@Override
	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	@Override
	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}

	@Override
	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	@Override
	public void logStatus(IProgressMonitor monitor) {
		LOG.debug("The \"none\" system has no special status information.");
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// Options, user prompts and monitor are ignored, and the same singleton comes back as its
		// own configuration.
		return this;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// The checkout directory is ignored as well, giving the same result as the overload above.
		return this;
	}

	@Override
	public String formatVersion(String versionNumber) {
		// A null or empty version shows as "Uploaded", so null gives "Uploaded" and "3" stays "3".
		return StringUtils.defaultIfEmpty(versionNumber, "Uploaded");
	}

	@Override
	public String formatChangelist(String changeId) {
		// The id is ignored, and every changelist shows the same fixed text.
		return "Uploaded";
	}

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) {
		// Always null, so callers must handle a missing changelist.
		return null;
	}

	@Override
	public String getDisplayableConfiguration() {
		return "(none)";
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion revision,
			IScmChangelist atomicChange) throws ScmConfigurationException {
		// Builds a fresh, empty parameter object on each call, and the checkout, revision and
		// changelist are not read.
		return new ScmConnectionParameters();
	}

	@Override
	public boolean canMapToServer(IScmConnectionParameters config) {
		// No connection parameters ever map to a server here.
		return false;
	}

	@Override
	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
		// No-op
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
		return null;
	}

	@Override
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user,
			InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException,
			ScmAccessControlException {
		// Performs no check, which matches supportsCheckingAccessPermission returning false.
		return;
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) {
		// Each path becomes an uncontrolled file whose name is its absolute path. Nothing is read
		// from disk here.
		return new ScmUncontrolledLocalCheckout(this, path);
	}

	@Override
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		// Always null, whatever version spec is passed.
		return null;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) {
		// An immutable empty list, so nothing is ever reported as modified.
		return Collections.emptyList();
	}

	@Override
	public String getUserName() {
		// The operating-system login name from the user.name system property, not any SCM account.
		return SystemUtils.USER_NAME;
	}

	@Override
	public String formatClientConfiguration(IScmConnectionParameters params) {
		return "";
	}

	@Override
	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	@Override
	public String getLocalAtomicChangelistsText() {
		return null;
	}

	@Override
	public boolean supportsDiffs() {
		// The only supports method here that answers true.
		return true;
	}

	@Override
	public IScmSystem getScmSystem() {
		return this;
	}

	@Override
	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	@Override
	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

}
