package com.welvitro.ccollab.client;

/**
 * An exception that is thrown when trying to connect as a non-existent user.
 */
public class CollabClientUserDoesNotExistException extends CollabClientServerConnectivityException {

  /**
   * The login is quoted as given; a null login shows as 'null'.
   */
  public CollabClientUserDoesNotExistException(String login) {
    super(ConnectionErrorType.NOT_AUTHORIZED, "User with login '" + login + "' does not exist");
  }

}
