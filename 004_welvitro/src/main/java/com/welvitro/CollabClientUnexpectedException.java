package com.welvitro;

/**
 * Thrown when a state is reached that the client never expects, such as an impossible answer from
 * a tool or a library.
 */
public class CollabClientUnexpectedException extends CollabClientRuntimeException {

  public CollabClientUnexpectedException(String message) {
    super(message);
  }

  public CollabClientUnexpectedException(String message, Throwable cause) {
    super(message, cause);
  }

  public CollabClientUnexpectedException(Throwable cause) {
    super(cause);
  }
}
