package com.welvitro;

/**
 * Unchecked counterpart of the client exception, for failures callers are not expected to handle.
 */
public class CollabClientRuntimeException extends RuntimeException {

  public CollabClientRuntimeException(String message) {
    super(message);
  }

  public CollabClientRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public CollabClientRuntimeException(Throwable cause) {
    super(cause);
  }
}
