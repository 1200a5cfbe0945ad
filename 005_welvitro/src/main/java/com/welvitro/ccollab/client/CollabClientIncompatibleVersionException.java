package com.welvitro.ccollab.client;

/**
 * An exception that is thrown when connecting to a server that does not have a compatible version.
 */
public class CollabClientIncompatibleVersionException extends CollabClientServerConnectivityException {
  /**
   * Subclass of the connectivity exception, so handlers for connection failures also catch version
   * mismatches.
   */
  public CollabClientIncompatibleVersionException(ConnectionErrorType errorType, String errorMessage) {
    super(errorType, errorMessage);
  }

  public CollabClientIncompatibleVersionException(ConnectionErrorType errorType, String errorMessage, Throwable t) {
    super(errorType, errorMessage, t);
  }
}
