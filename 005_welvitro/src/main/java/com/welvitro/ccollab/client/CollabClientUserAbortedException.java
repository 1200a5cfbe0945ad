package com.welvitro.ccollab.client;

import com.welvitro.CollabClientException;

public class CollabClientUserAbortedException extends CollabClientException {
  public CollabClientUserAbortedException() {
    super("User aborted the operation");
  }
}
