/*
 * Holds a TFS collection URL, the user, password and working folder, plus a VersionControlClient
 * supplied through a setter. Changelist, checkout, shelveset and commit requests are answered by
 * delegating to TfsCore, with this object passed as the configuration. Ids that look like
 * changeset numbers load a changeset; any other id is looked up as a shelveset owned by the
 * current user. Equality and hashing use only the collection URL, so configurations for different
 * users on the same collection compare equal.
 */
package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Shelveset;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsClientConfiguration implements IScmClientConfiguration, IScmClientConfigurationWithCommitSupport {

	private static final Log LOG = LogFactory.getLog(TfsClientConfiguration.class);

	final String collectionUrl;
	final String user;
	final transient String passwd;
	private final File workingFolder;
	/**
	 * Not final and package-visible; it stays null until setVersionControlClient is called.
	 */
	VersionControlClient versionControlClient;

    /**
     * With null options every field stays null, so getUserName falls back to the operating-system
     * user and getLoginParameters returns null.
     */
    public TfsClientConfiguration(IScmOptions scmOptions) {
		if (scmOptions != null) {
			this.collectionUrl = scmOptions.getTfsCollection();
			this.user = scmOptions.getTfsUser();
			this.passwd = scmOptions.getTfsPasswd();
			this.workingFolder = scmOptions.getCurrentDirectory();
		}
		else {
			this.collectionUrl = null;
			this.user = null;
			this.passwd = null;
			this.workingFolder = null;
		}
	}
    
    public String getCollectionUrl() {
    	return this.collectionUrl;
    }

    public VersionControlClient getVersionControlClient() {
        return versionControlClient;
    }

    public void setVersionControlClient(VersionControlClient versionControlClient) {
        this.versionControlClient = versionControlClient;
    }

    @Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		// Accepts "C123", "c123" or "123" as a changeset; the whole id must match the pattern.
		TfsChangesetName name = new TfsChangesetName(id);
		
		if (name.isRevision()) {
			String stringId = name.getChangeset();
			int intId = -1;
			try {
				// This can still fail after the pattern matches when the digits overflow int, e.g.
				// "C99999999999"; the error is logged and null is returned.
				intId = Integer.parseInt(stringId);
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage(), e);
				return null;
			}
			return TfsCore.getChangeset(this, intId, monitor);
		} 
		else {
			// Any id that is not a revision, such as a shelveset name, is passed unchanged
			// together with the resolved user name.
			return TfsCore.getShelveset(this, id, getUserName(), monitor);
		}
	}
    
	@Override
	public String getDisplayableConfiguration() {
		String readableCollectionUrl = Url.doUserReadable(collectionUrl);
		// Produces the readable collection URL followed by the owner, e.g. "<url>; Owner:
		// builder".
		return String.format("%s; Owner: %s", readableCollectionUrl, getUserName());
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		// Wraps each shelveset owned by the current user as a TfsShelveset, keeping the order
		// TfsCore returns.
		Shelveset[] shelvesets = TfsCore.getShelvesets(this, getUserName(), monitor);
		List<TfsShelveset> result = new ArrayList<TfsShelveset>(shelvesets.length);
		for(Shelveset shelveset : shelvesets) {
			result.add(new TfsShelveset(this, shelveset));
		}
		return result.toArray(new TfsShelveset[result.size()]);
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask(String.format("Finding local checkout for %s", path), 1);
		try {
			IScmLocalCheckout result = null;
			// Pending changes under the path are queried, and only the entry whose local File
			// equals the path exactly is returned. The result is null if there is none, and the
			// monitor is closed even when the query throws.
			List<IScmLocalCheckout> pendingChanges = TfsCore.getPendingChanges(this, path.getPath(), monitor);
			for(IScmLocalCheckout localCheckout : pendingChanges) {
				if(localCheckout.getLocalPath().equals(path)) {
					result = localCheckout;
					break;
				}
			}
			return result;
		} finally {
			monitor.done();
		}
	}

	@Override
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory,	IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask(String.format("Finding local checkouts in %s", directory), 1);
		try {
			return TfsCore.getPendingChanges(this, directory.getPath(), monitor);
		} finally {
			monitor.done();
		}
	}

	@Override
	public IScmSystem getScmSystem() {
		return TfsSystem.INSTANCE;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(
			IScmLocalCheckout checkout, IScmVersion version,
			IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {
		// Takes the configuration from the first argument of a TFS type, checked in the order
		// checkout, version, changelist, and otherwise uses this. Only its collection URL goes
		// into the parameters, and it is null when the chosen configuration is not a
		// TfsClientConfiguration.
		IScmClientConfiguration clientConfig = null;
		if(checkout instanceof TfsPendingChange) {
			clientConfig = checkout.getClientConfiguration();
		} else if(version instanceof TfsChangesetVersion || version instanceof TfsShelvesetVersion) {
			clientConfig = version.getClientConfiguration();
		} else if(atomicChange instanceof TfsChangeset || atomicChange instanceof TfsShelveset) {
			clientConfig = atomicChange.getClientConfiguration();
		} else {
			clientConfig = this;
		}

		String configA = null;
		if(clientConfig instanceof TfsClientConfiguration) {
			configA = ((TfsClientConfiguration)clientConfig).getCollectionUrl();
		}
		return new ScmConnectionParameters(configA);
	}

	@Override
	public String getUserName() {
		// A null or empty user falls back to the operating-system account name. Otherwise only
		// leading backslashes are stripped, so "\\builder" becomes "builder" while
		// "DOMAIN\builder" stays unchanged.
		if (StringUtils.isEmpty(user)) {
			return SystemUtils.USER_NAME;
		}
		return StringUtils.stripStart(user, "\\");
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		LOG.debug(getDisplayableConfiguration());
	}

	@Override
	public boolean equals(Object x) {
		if (!(x instanceof TfsClientConfiguration)) {
            return false;
        }
		// StringUtils.equals treats two null URLs as equal, which matches hashCode hashing the URL
		// alone.
		return StringUtils.equals(collectionUrl, ((TfsClientConfiguration)x).getCollectionUrl());
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(collectionUrl);
		return hashCodeBuilder.toHashCode();
	}

	@Override
	public void commit(List<File> files, String keywords, IProgressMonitor monitor) throws ScmCommunicationException {
		// No notes are ever sent with a commit; only the keywords are forwarded.
		final String notes = null;
		TfsCore.commitFiles(this, files, notes, keywords, monitor);
	}

	public String getLoginParameters() {
		// Yields "user,passwd", or just "user" when the password is empty, and null when there is
		// no user.
		if(StringUtils.isEmpty(user)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(user);
		if(StringUtils.isNotEmpty(passwd)) {
			sb.append(',').append(passwd);
		}
		return sb.toString();
	}

    public String getPassword() {
        return passwd;
    }

    public File getWorkingFolder() {
		return workingFolder;
	}
}
