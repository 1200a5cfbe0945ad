/*
 * Checked exception at the root of the client's exception types, with message, message-and-cause
 * and cause-only constructors.
 */
package com.welvitro.collaborator.client.exceptions;

/**
 * Base for all Collaborator Client exceptions
 * 
 */
public class CollabClientException extends Exception {
    private static final long serialVersionUID = 5334251929602391768L;

    public CollabClientException(String errorMessage) {
        super(errorMessage);
    }

    public CollabClientException(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }

    public CollabClientException(Throwable e) {
        super(e);
    }
}
