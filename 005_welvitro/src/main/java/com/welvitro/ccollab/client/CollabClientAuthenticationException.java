package com.welvitro.ccollab.client;

import com.welvitro.CollabClientException;

public class CollabClientAuthenticationException extends CollabClientException {
  public CollabClientAuthenticationException(String message) {
    super(message);
  }

  public CollabClientAuthenticationException(String message,
      Throwable t) {
    super(message, t);
  }
}
