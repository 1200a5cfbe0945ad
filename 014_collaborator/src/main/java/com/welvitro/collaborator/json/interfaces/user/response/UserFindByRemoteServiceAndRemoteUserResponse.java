/*
 * Maps Integer keys to UserInfo records as the result of
 * UserService.findUserByRemoteServiceAndRemoteUser.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.Map;

public interface UserFindByRemoteServiceAndRemoteUserResponse
{
  Map<Integer, UserInfo> getRemoteMapUserInfo();

  void setRemoteMapUserInfo( Map<Integer, UserInfo> remoteMapUserInfo );
}
