/*
 * Reports a rejected password when connecting, as a NOT_AUTHORIZED connectivity error naming the
 * user's login.
 */
package com.welvitro.ccollab.client;

import com.welvitro.ccollab.datamodel.User;

public class CollabClientPasswordInvalidException extends CollabClientServerConnectivityException {

  public CollabClientPasswordInvalidException(User user) {
    // The user must be non-null, since its login is read.
    super(ConnectionErrorType.NOT_AUTHORIZED, "Invalid password for user '" + user.getLogin() + "'");
  }
}
