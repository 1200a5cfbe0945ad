/*
 * Carries a single login string, returned by UserService.findUserLoginByUserId.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

public interface UserLoginResponse
{
  String getLogin();

  void setLogin( String userLogin );
}
