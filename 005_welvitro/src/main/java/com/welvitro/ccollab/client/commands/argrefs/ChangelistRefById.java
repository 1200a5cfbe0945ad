/*
 * Turns a changelist id into an IScmChangelist from the client configuration, reporting progress
 * on the given monitor. A Perforce "default" id is refused first; otherwise a null lookup result
 * leads to an error built from the configuration's pending changelists.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Looks up a changelist by id in the given SCM configuration. When it is not found, the error
 * lists the open local changelists.
 */
public class ChangelistRefById implements IChangelistRef {

    private final String changelistId;

    public ChangelistRefById(String changelistId) {
        this.changelistId = changelistId;
    }


    public String getId() {
        return changelistId;
    }

    public IScmChangelist getChangelist(IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws CollabClientException {
        monitor.beginTask("Loading information for changelist", 100);
        monitor.subTask("Loading information for changelist `" + changelistId + "`");

        // Checked before lookup and case-insensitive, so "Default" or "DEFAULT" are refused too,
        // but only for Perforce.
        if (PerforceSystem.INSTANCE.equals(clientConfig.getScmSystem()) && "default".equalsIgnoreCase(changelistId)) {
            throw new CollabClientInvalidInputException(
                    "You cannot upload the default changelist.\nCollaborator needs a numbered changelist so changlists can be tracked.");

        }
        IScmChangelist[] pendingChangelists;
        IScmChangelist change = clientConfig.getChangelist(changelistId, monitor);
        if (change != null) {
            return change;
        } else {
            // A null array, unlike an empty one, gets its own message; this listing is not
            // reported on the caller's monitor.
            pendingChangelists = clientConfig.getLocalChangelists(new NullProgressMonitor());
            if (pendingChangelists == null) {
                throw new CollabClientInvalidInputException(clientConfig.getScmSystem().getName() + " does not support the concept of a pending changelist.  Maybe you should be using `addchanges` instead of `addchangelist`.");
            }

            // Sorted by the elements' natural ordering; empty ids are left out and each kept id is
            // followed by two spaces, e.g. "12  15  ".
            Arrays.sort(pendingChangelists);
            StringBuffer listOfOpened = new StringBuffer();
            for (int k = 0; k < pendingChangelists.length; k++) {
                if (pendingChangelists[k].getId().length() > 0) {
                    listOfOpened.append(pendingChangelists[k].getId() + "  ");
                }
            }

            // The id is shown as the SCM system formats it.
            String changelistName = clientConfig.getScmSystem().formatChangelist(changelistId);
            throw new CollabClientInvalidInputException("Changelist " + changelistName +
                    " not found.  These are your open, local changelists: " + listOfOpened);
        }
    }
}
