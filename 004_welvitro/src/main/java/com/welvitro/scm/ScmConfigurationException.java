/*
 * Exception for SCM configuration problems, passing a message and an optional cause on to
 * CollabClientException.
 */
package com.welvitro.scm;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class ScmConfigurationException extends CollabClientException {

    public ScmConfigurationException(String message) {
        super(message);
    }

    public ScmConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
