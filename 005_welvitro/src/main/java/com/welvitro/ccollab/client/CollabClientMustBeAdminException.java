package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/** An exception thrown when a client operation requires server admin
    privileges + the user doesn't have admin privileges. */
public class CollabClientMustBeAdminException extends CollabClientException {

   /**
    * The message is passed through as is, and no cause is kept.
    */
   public CollabClientMustBeAdminException(String message) {
      super(message);
   }
}
