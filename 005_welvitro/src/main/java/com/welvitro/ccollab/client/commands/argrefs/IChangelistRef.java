package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.scm.IScmAtomicChange;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reference to an SCM atomic change, resolved on request through the client connection.
 */
public interface IChangelistRef {

    IScmAtomicChange getChangelist(CollabClientConnection client, IProgressMonitor monitor) throws CollabClientException;

}
