/*
 * Supplies the CVS-specific parts of a subscriber-based client configuration built on the Eclipse
 * CVS workspace subscriber. Per-file answers come from the CVS plug-in: whether a file is ignored
 * and its repository display path come from the CVS workspace root. Author, date and
 * added-or-controlled state come from the remote file's log entry. Host, root directory, user name
 * and the displayed location all come from the single repository location given at construction.
 * Configuring through properties is refused.
 */
package com.welvitro.collaborator.ccvs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.team.SubscriberClientConfiguration;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSFile;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFile;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.ILogEntry;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;

public class CVSProviderClientConfiguration extends SubscriberClientConfiguration {

	private static final Log LOG = LogFactory.getLog(CVSProviderClientConfiguration.class);
	/**
	 * Fixed at construction; the factory keeps one instance per location, so every project on that
	 * location shares these values.
	 */
	private final ICVSRepositoryLocation remoteLocation;

	public CVSProviderClientConfiguration(ICVSRepositoryLocation remoteLocation) {
		// Every instance passes the same workspace-wide CVS subscriber, whatever its location.
		super(CVSProviderPlugin.getPlugin().getCVSWorkspaceSubscriber());
		this.remoteLocation = remoteLocation;
	}
	
	@Override
	public String getDisplayableConfiguration() {
		// Requires the location to be a CVSRepositoryLocation; any other implementation fails this
		// cast.
		return ((CVSRepositoryLocation)remoteLocation).getLocation(true);
	}
    
	@Override
	protected boolean isIgnored(IFile file) throws ScmCommunicationException {
		try {
			ICVSFile cvsFile = CVSWorkspaceRoot.getCVSFileFor(file);
			// A file with no CVS handle is treated as ignored, the same as a file CVS itself
			// ignores; CVSException is rethrown as ScmCommunicationException.
			return cvsFile == null || cvsFile.isIgnored();
		} catch (CVSException e) {
			throw new ScmCommunicationException(e);
		}
	}

	@Override
	protected String getDisplayPath(IFile file) throws ScmCommunicationException {
		try {
			ICVSResource cvsProject = CVSWorkspaceRoot.getCVSResourceFor(file.getProject());
			// Example: a project stored at repository path "mod/app" with file "src/A.java" gives
			// "/mod/app/src/A.java".
			return "/" + cvsProject.getRepositoryRelativePath() + "/" + file.getProjectRelativePath();
		} catch (CVSException e) {
			throw new ScmCommunicationException("Could not get repository relative path", e);
		}
	}	
	
	private ILogEntry getLogEntry(IResourceVariant resourceVariant, IProgressMonitor monitor) throws ScmCommunicationException {
		try {
			// The variant must be an ICVSRemoteFile. Author, date and state each call this method
			// separately, so reading all three fields of one file fetches the log entry three
			// times.
			ICVSRemoteFile remoteFile = (ICVSRemoteFile)resourceVariant;
			return remoteFile.getLogEntry(monitor);
		} catch (TeamException e) {
			throw new ScmCommunicationException("Could not get cvs log information for file " + resourceVariant, e);
		}
	}
	
	@Override
	protected String getAuthor(IResourceVariant resourceVariant, IProgressMonitor monitor) throws ScmCommunicationException {
		return getLogEntry(resourceVariant, monitor).getAuthor();
	}

	@Override
	protected Date getDate(IResourceVariant resourceVariant, IProgressMonitor monitor) throws ScmCommunicationException {
		return getLogEntry(resourceVariant, monitor).getDate();
	}	

	@Override
	protected IScmCommitInfo.State getState(IResourceVariant resourceVariant, IProgressMonitor monitor) throws ScmCommunicationException {
		String revision = getLogEntry(resourceVariant, monitor).getRevision();
		// Only revision "1.1" is reported as newly added, so "1.1" gives ADDING and
		// "1.2" or "1.10" gives CONTROLLED.
		return revision.equals("1.1") ? IScmCommitInfo.State.ADDING : IScmCommitInfo.State.CONTROLLED;
	}
	
	public IScmSystem getScmSystem() {
		// The system is looked up by the fixed token "cvs".
		return ScmUtils.getScmSystemFromToken("cvs");
	}

	public IScmConnectionParameters getServerConfiguration(
			IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException {
		// Only the host and root directory of the stored location go into the parameters; the
		// checkout, version and change arguments do not affect the result.
		String host = remoteLocation.getHost();
		String path = remoteLocation.getRootDirectory();
		return new ScmConnectionParameters(host, path);
	}

	public String getUserName() {
		// The user name comes from the repository location, not from any local setting.
		return remoteLocation.getUsername();
	}
	
	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		// The parent's status is logged first, then the location object and its location string at
		// debug level.
		super.logStatus(monitor);
		LOG.debug(remoteLocation);
		LOG.debug(((CVSRepositoryLocation)remoteLocation).getLocation(true));
	}

	public void setConfiguration(Properties params, boolean forceCurrent) throws ScmConfigurationException {
		// Always throws, because the settings come from the Eclipse CVS plug-in's location and not
		// from properties.
		throw new ScmConfigurationException("Cannot configure Eclipse CVS client");
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
			throws ScmCommunicationException {
		return null;
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
			throws ScmCommunicationException {
		return null;
	}	
	
}
