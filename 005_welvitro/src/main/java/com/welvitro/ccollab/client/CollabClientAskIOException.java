package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.io.IOException;

/**
 * Exception used to wrap an IOException that may occur if the app
 * has a problem retrieving SCM information automatically during an
 * attempt to automatically collect all patches automatically
 */
public class CollabClientAskIOException extends CollabClientException {
   /**
    * Only an IOException is accepted as the cause; the message is passed to the superclass
    * unchanged.
    */
   public CollabClientAskIOException(String message, IOException cause)
   {
      super(message, cause);
   }
}
