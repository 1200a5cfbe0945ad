/*
 * Subtype of the client base exception for rejected input, with message and message-plus-cause
 * constructors.
 */
package com.welvitro.collaborator.client.exceptions;

/**
 * Invalid input exception
 * 
 */
public class CollabClientInvalidInputException extends CollabClientException {
    public CollabClientInvalidInputException(String message) {
        super(message);
    }

    public CollabClientInvalidInputException(String message, Throwable e) {
        super(message, e);
    }
}
