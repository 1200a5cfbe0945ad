/*
 * Build status event from a remote system, with its repository and a flag for Collaborator's own
 * status.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;

public interface BuildStatusPayload {
    RemoteSystemRepository getRepository();
    WorkItem getBuildStatus();
    Boolean isCollaboratorStatus();
}
