package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.scm.request.P4SyncUsersRequest;
import com.welvitro.collaborator.json.interfaces.scm.request.P4UpdateChangelistRequest;
import com.welvitro.collaborator.json.interfaces.scm.response.P4SyncUsersResponse;

/**
 * SCM service for changelist updates and user synchronization. Only syncUsers is marked as
 * requiring super permission; updatechangelistid carries no such tag.
 */
public interface ScmService {
    /**
     * Updates the changelist id.
     *
     * @param request changelist specification
     */
    void updatechangelistid(P4UpdateChangelistRequest request);

    /**
     * Synchronizes users in Collaborator with users in SCM.
     *
     * @param request synchronization specification
     * @return all users that should be existing in SCM after executing synchronization
     * @super_permission_required
     */
    P4SyncUsersResponse syncUsers(P4SyncUsersRequest request);
}
