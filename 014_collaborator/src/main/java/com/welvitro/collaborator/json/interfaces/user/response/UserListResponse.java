/*
 * Holds the UserInfo list returned by UserService.getUserList, which takes no request.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public interface UserListResponse
{
  List<UserInfo> getUserList();

  void setUserList( List<UserInfo> userList );
}
