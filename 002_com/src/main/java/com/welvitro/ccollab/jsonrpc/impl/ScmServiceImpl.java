/*
 * Serves two Perforce-related JSON-RPC calls on the data-model engine. updatechangelistid finds
 * the Scm record for the Perforce system and the connection strings in the request. It then has
 * the engine change a changelist identifier from the old id to the new one. syncUsers is for
 * administrators only. It makes sure each Perforce user in the request has a local account,
 * creating missing ones with name and email, and it reports the logins it could not create.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.ScmService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.scm.P4SyncUsersRequest;
import com.welvitro.jsonrpc.scm.P4SyncUsersResponse;
import com.welvitro.jsonrpc.scm.P4UpdateChangelistRequest;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScmServiceImpl extends ServiceImpl implements ScmService {
  @Override
  public void updatechangelistid(P4UpdateChangelistRequest changelistReq) {
    // Any authenticated user may call this; requireUser throws before the engine is touched if
    // nobody is logged in.
    requireUser();
    PerforceSystem perforceScm = PerforceSystem.INSTANCE;
    ScmConnectionParameters scmParams = ScmConnectionParameters.fromList(changelistReq.getConfigList());
    Scm exemplar = getEngine().scmByServerConfiguration(perforceScm, scmParams);
    getEngine().changelistScmIdentifierUpdate(exemplar, changelistReq.getOldId(), changelistReq.getNewId());
  }

  @Override
  public P4SyncUsersResponse syncUsers(P4SyncUsersRequest req) {
    checkAdmin();
    // Fetching the total count first and passing it as the limit loads all existing users into one
    // list for matching.
    int numUsersInSystem = getEngine().usersNumTotal();
    List<User> collabUsers = getEngine().usersFind(numUsersInSystem);
    List<UserInfo> createUserFailures = new ArrayList<UserInfo>();

    for (UserInfo scmUser : req.getP4Users()) {
      boolean userFound = false;
      User collabUser = null;
      // The loop stops at the first case-insensitive login match, so a request login 'JSmith'
      // matches an existing 'jsmith' and no second account is created.
      for (Iterator<User> iterator = collabUsers.iterator(); iterator.hasNext() && (!userFound); ) {
        User user = iterator.next();
        if (user.getLogin().equalsIgnoreCase(scmUser.getLogin())) {
          collabUser = user;
          userFound = true;
        }
      }
      if (!userFound) {
        collabUser = getEngine().userCreate(scmUser.getLogin());
        // A null from userCreate is recorded as a failure rather than thrown, so the remaining
        // users are still processed.
        if (collabUser != null) {
          collabUser.setRealName(scmUser.getFullName());
          collabUser.setEmail(scmUser.getEmail());
          collabUser.save();
        } else {
          createUserFailures.add(scmUser);
        }
      }
    }
    P4SyncUsersResponse response = JsonRpcUtils.create(P4SyncUsersResponse.class);
    response.setSuccess(true);
    // On any failure, success becomes false and each failed login is appended followed by a line
    // separator. For example, logins a and b give 'Some users were not added:a', a separator, 'b',
    // a separator.
    if (createUserFailures.size() > 0) {
      StringBuilder errorMessage = new StringBuilder("Some users were not added:");
      for (UserInfo user : createUserFailures) {
        errorMessage.append(user.getLogin()).append(System.getProperty("line.separator"));
      }
      response.setSuccess(false);
      response.setErrorMessage(errorMessage.toString());
    }
    return response;
  }
}
