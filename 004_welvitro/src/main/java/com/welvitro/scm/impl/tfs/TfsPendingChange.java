/*
 * Presents one pending change of a TFS workspace as a local checkout of the file at the change's
 * local item. The depot path, local version and state come from the wrapped PendingChange. The
 * base version is fetched through TfsCore using this class's client configuration, and the file is
 * always reported as modified.
 */
package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A pending change of a workspace: the local file, modified, on top of its server version.
 */
public class TfsPendingChange extends AbstractScmLocalCheckout {
	private final PendingChange pendingChange;
	private final Workspace workspace;

	public TfsPendingChange(TfsClientConfiguration clientConfig, PendingChange pendingChange, Workspace workspace) {
		// The local file is built from the change's local item path.
		super(clientConfig, new File(pendingChange.getLocalItem()));
		this.pendingChange = pendingChange;
		this.workspace = workspace;
	}

	@Override
	public TfsClientConfiguration getClientConfiguration() {
		// The cast holds because the only constructor accepts a TfsClientConfiguration.
		return (TfsClientConfiguration) super.getClientConfiguration();
	}

	@Override
	public String loadDepotPath(IProgressMonitor monitor) {
		return pendingChange.getServerItem();
	}

	/**
	 * The server version the change was made on; 0 for an added file.
	 */
	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) {
		return String.valueOf(pendingChange.getVersion());
	}

	@Override
	public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		return TfsCore.getPendingFileBaseVersion(getClientConfiguration(), pendingChange, monitor);
	}

	@Override
	public IScmCommitInfo.State loadState(IProgressMonitor monitor) {
		return TfsChange.getState(pendingChange.getChangeType());
	}

	@Override
	public boolean loadModified(IProgressMonitor monitor) {
		// Every pending change counts as a modification, whatever its change type.
		return true;
	}
}
