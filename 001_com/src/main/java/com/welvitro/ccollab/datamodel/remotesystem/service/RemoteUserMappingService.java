/*
 * Contract for turning user aliases from a remote system into Collaborator users, singly, as a
 * list, or with a fallback user.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public interface RemoteUserMappingService {
    User getUserOrAdmin(List<String> aliases, RemoteSystem remoteSystem);

    User getUser(String alias, RemoteSystem remoteSystem);

    List<User> getUsers(List<String> aliases, RemoteSystem remoteSystem);
}
