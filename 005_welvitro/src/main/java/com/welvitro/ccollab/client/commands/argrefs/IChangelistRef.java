package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reference to an SCM changelist, resolved on request through the given SCM configuration.
 */
public interface IChangelistRef {

    IScmChangelist getChangelist(IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws CollabClientException;

    String getId();

}
