package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.group.AllUsersMemberRequest;
import com.welvitro.jsonrpc.group.CreateGroupRequest;
import com.welvitro.jsonrpc.group.DeleteGroupRequest;
import com.welvitro.jsonrpc.group.EditGroupRequest;
import com.welvitro.jsonrpc.group.GroupDescription;
import com.welvitro.jsonrpc.group.GroupListResponse;
import com.welvitro.jsonrpc.group.GroupMemberListResponse;
import com.welvitro.jsonrpc.group.GroupMemberRequest;
import com.welvitro.jsonrpc.group.HasGuid;
import com.welvitro.jsonrpc.group.SyncGroupRequest;
import com.welvitro.jsonrpc.group.UserMemberRequest;
import com.welvitro.jsonrpc.review.HasReviewId;

/**
 * This service allows you to create, delete, find and manipulate the
 * groups in the VCA.
 *
 */
public interface GroupService {

   /**
    * Gets the group description.
    *
    * @param groupRequest Has the guid to find group by. @see getMembers
    * @return Info about the group.
    */
   GroupDescription findGroupByGuid(HasGuid groupRequest);

   /**
    * Creates a new group.
    *
    * @param request Contains group info.
    * @return Info about created group.
    */
   GroupDescription create(CreateGroupRequest request);

   /**
    * Updates existing Group.
    *
    * @param request Request with info about group.
    * @return Info about edited group.
    */
   GroupDescription edit(EditGroupRequest request);

   /**
    * Deletes specified group.
    *
    * @param deleteGroupRequest Has info about group to delete.
    */

   void delete(DeleteGroupRequest deleteGroupRequest);

   /**
    * Gets the group member description.
    *
    * @param groupRequest Has the guid to find group by.
    * @return Array containing info about group members.
    */
   GroupMemberListResponse getMembers(HasGuid groupRequest);

   /**
    * Returns all groups the user has access to.
    *
    * @param review is null or any valid reviewId.
    * @return List of groups the user has access to.
    */
   GroupListResponse getGroupList(HasReviewId review);

   /**
    * Assigns the user to the group.
    *
    * @param request Has guid of Group and Userlogin to add.
    */
   void addUser(UserMemberRequest request);

   /**
    * Deletes the user from the group.
    *
    * @param request Has the guid of Group and Userlogin to delete.
    */
   void removeUser(UserMemberRequest request);

   /**
    * Grants admin permissions to the user.
    *
    * @param request Has guid of Group and Userlogin to add.
    */
   void addAdmin(UserMemberRequest request);

   /**
    * Revokes admin permissions from the user.
    *
    * @param request Has guid of Group and UserLogin to remove.
    */
   void removeAdmin(UserMemberRequest request);

   /**
    * Assigns existing group to existing group.
    *
    * @param request Has Group Guids to add one to another.
    */
   void addGroup(GroupMemberRequest request);

   /**
    * Deletes assignment of group to existing group.
    *
    * @param request Has Group Guids to remove one from another.
    */
   void removeGroup(GroupMemberRequest request);

   /**
    * Adds all existing users to group.
    *
    * @param request Has any Group Guid.
    */
   void addAllUsersGroup(AllUsersMemberRequest request);

   /**
    * Removes all existing users group.
    *
    * @param request Has any Group Guid.
    */
   void removeAllUsersGroup(AllUsersMemberRequest request);

   /**
    * Runs the group synchronization process.
    *
    * @param request Has any Group Guid.
    */
   void syncGroup(SyncGroupRequest request);

}
