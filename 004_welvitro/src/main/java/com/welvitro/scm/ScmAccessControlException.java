/*
 * Signals that an SCM user lacks the required rights, and carries only a message.
 */
package com.welvitro.scm;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class ScmAccessControlException extends CollabClientException {
  public ScmAccessControlException(String errorMessage) {
    super(errorMessage);
  }
}
