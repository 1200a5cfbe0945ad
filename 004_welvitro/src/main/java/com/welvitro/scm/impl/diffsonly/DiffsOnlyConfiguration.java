/*
 * Base client configuration for an SCM setup that only produces diffs: there is no server
 * connection, version lookup or changelist support. Subclasses supply the command line that
 * produces diffs for a list of file paths. Each local file is wrapped as a DiffsOnlyFile. Lookups
 * for versions and changelists return null, and the modified-file search returns an empty list.
 */
package com.welvitro.scm.impl.diffsonly;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class DiffsOnlyConfiguration implements IScmClientConfiguration {
	private static final Log LOG = LogFactory.getLog(DiffsOnlyConfiguration.class);

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		LOG.debug("Diffs-Only SCM System: " + getScmSystem().getName());
	}

	public String getDisplayableConfiguration() {
		return "(auto-detect)";
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion revision, IScmChangelist atomicChange) throws ScmConfigurationException {
		// always an empty configuration
		return new ScmConnectionParameters();
	}

	/**
	 * Uses the operating-system user name that SystemUtils reads from the JVM, not an SCM account.
	 */
	public String getUserName() {
		return SystemUtils.USER_NAME;
	}

	/**
	 * Subclasses build the command that produces diffs for the given file paths.
	 */
	public abstract ICommandLine getDiffsCommandLine(List<String> filePath);

	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor progress) throws ScmCommunicationException {
		return new DiffsOnlyFile(this, file);
	}

	public IScmVersion getVersion(Tuple<String> path, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	/**
	 * Returns an immutable empty list, so callers cannot add to the result.
	 */
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor progress) throws ScmCommunicationException {
		return Collections.<IScmLocalCheckout> emptyList();
	}

	/**
	 * Returns null rather than an empty array, so callers have to check for null.
	 */
	public IScmChangelist[] getLocalChangelists(IProgressMonitor progress) throws ScmCommunicationException {
		return null;
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor progress) throws ScmCommunicationException {
		return null;
	}
}
