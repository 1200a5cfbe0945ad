/*
 * Exception with a fixed message, thrown when the user aborts an operation.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class CollabClientUserAbortedException extends CollabClientException {
  public CollabClientUserAbortedException() {
    super("User aborted the operation");
  }
}
