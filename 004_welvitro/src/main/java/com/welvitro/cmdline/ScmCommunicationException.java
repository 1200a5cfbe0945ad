package com.welvitro.cmdline;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/**
 * Thrown when talking to a version control system, or to the program that stands for it on the
 * command line, fails.
 */
public class ScmCommunicationException extends CollabClientException {

  public ScmCommunicationException(String message) {
    super(message);
  }

  public ScmCommunicationException(String message, Throwable cause) {
    super(message, cause);
  }

  public ScmCommunicationException(Throwable cause) {
    super(cause);
  }
}
