package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILocalCheckoutsRef {

    /**
     * previouslyModifiedFiles lets implementations include revert information for files that are
     * no longer modified.
     */
    Set<IScmLocalCheckout> getCheckouts(CollabClientConnection client, Set<File> previouslyModifiedFiles,
            IProgressMonitor monitor) throws CollabClientException;

}
