package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.scm.IScmAtomicChange;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wraps a changelist already in hand. Client and monitor are ignored, and the same object, null
 * included, is returned.
 */
public class ChangelistRefByObject implements IChangelistRef {

    private IScmAtomicChange changelist;

    public ChangelistRefByObject(IScmAtomicChange changelist) {
        this.changelist = changelist;
    }

    public IScmAtomicChange getChangelist(CollabClientConnection client, IProgressMonitor monitor) throws CollabClientException {
        return changelist;
    }
}
