package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Defect;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDefectRef {

    /**
     * getId resolves only the id. getDefect also loads the Defect, reporting progress to the
     * monitor.
     */
    Integer getId(CollabClientConnection client) throws CollabClientInvalidInputException;
    Defect getDefect(CollabClientConnection client, IProgressMonitor progressMonitor) throws CollabClientException;
}
