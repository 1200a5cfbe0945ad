package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/**
 * Indicates some invalid user input.  The message of this exception is a descriptive message suitable
 * to display pretty much as is.  e.g. "The changelist number is invalid."
 */
public class CollabClientInvalidInputException  extends CollabClientException
{
   public CollabClientInvalidInputException(String message) {
      super(message);
   }

   /**
    * Keeps the cause for logging, while the message stays the text meant to be shown to the user.
    */
   public CollabClientInvalidInputException(String message, Throwable e) {
      super(message, e);
   }
}
