package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wraps a changelist already in hand. Configuration and monitor are ignored, and the same object, null
 * included, is returned.
 */
public class ChangelistRefByObject implements IChangelistRef {

    private IScmChangelist changelist;

    public ChangelistRefByObject(IScmChangelist changelist) {
        this.changelist = changelist;
    }

    public IScmChangelist getChangelist(IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws CollabClientException {
        return changelist;
    }

    public String getId() {
        return changelist.getId();
    }
}
