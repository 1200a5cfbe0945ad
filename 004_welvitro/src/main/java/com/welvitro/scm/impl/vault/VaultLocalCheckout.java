/*
 * Adapts a single VaultChange to the AbstractScmLocalCheckout contract, answering each load method
 * from that change. The depot path and state are read straight from the change, and the modified
 * check is delegated to it. No local version name is provided, and the base version is looked up
 * in history through VaultVersion.
 */
package com.welvitro.scm.impl.vault;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;
import com.welvitro.util.SmartBearUtils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class VaultLocalCheckout extends AbstractScmLocalCheckout {
    private final VaultChange change;

    /**
     * change must be non-null, because its local path is read for the superclass before the field
     * is stored.
     */
    public VaultLocalCheckout(VaultClientConfiguration clientConfig, VaultChange change) {
        super(clientConfig, change.getLocalPath());
        this.change = change;
    }

    @Override
    public VaultClientConfiguration getClientConfiguration() {
        return (VaultClientConfiguration) super.getClientConfiguration();
    }

    @Override
    public String loadDepotPath(IProgressMonitor monitor) {
        return change.getRepositoryPath();
    }

    /**
     * Returns null for ADDING and DELETING states. Otherwise it asks the change for its version,
     * fetches history from that version limited to one entry, and returns the first entry,
     * splitting progress 1 and 1 of 2. The state check uses its own NullProgressMonitor so that it
     * does not consume the caller's units.
     */
    @Override
    public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
    	IScmCommitInfo.State state = getState(new NullProgressMonitor());
    	if(state == IScmCommitInfo.State.ADDING || state == IScmCommitInfo.State.DELETING) return null;
    	
        monitor.beginTask("Loading base version", 2);
        long startVersion = change.getVersion(getClientConfiguration(), new SubProgressMonitor(monitor, 1));
        List<IScmVersion> history = VaultVersion.getHistory(getClientConfiguration(), change.getRepositoryPath(), change.getLocalPath(), startVersion,
                1, new SubProgressMonitor(monitor, 1));
        monitor.done();
        return SmartBearUtils.getFirstObject(history);
    }

    @Override
    public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    @Override
    public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException {
        return change.isModified(getClientConfiguration(), monitor);
    }

    @Override
    public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException {
        return change.getState();
    }
}
