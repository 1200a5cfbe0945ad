package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.scm.P4SyncUsersRequest;
import com.welvitro.jsonrpc.scm.P4SyncUsersResponse;
import com.welvitro.jsonrpc.scm.P4UpdateChangelistRequest;

/**
 * This interface contains methods for external systems allows to get changes
 * notifications about group membership from p4.
 *
 */
public interface ScmService {

   /**
    * Notification to update change list id.
    *
    * @param request Has string with changelist id and new changelist id.
    */
   void updatechangelistid(P4UpdateChangelistRequest request);

   /**
    * Synchronizes VCA user accounts with Perforce user accounts.
    *
    * @param syncUsersRequest Has userMapping Object with info about matched users.
    * @return Response with created users.
    */
   P4SyncUsersResponse syncUsers(P4SyncUsersRequest syncUsersRequest);

}
