/*
 * Checked exception type for a failed login to the server, keeping a message and an optional
 * underlying cause.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class CollabClientAuthenticationException extends CollabClientException {
  public CollabClientAuthenticationException(String message) {
    super(message);
  }

  public CollabClientAuthenticationException(String message,
      Throwable t) {
    super(message, t);
  }
}
