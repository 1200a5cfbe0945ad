package com.welvitro.scm;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/**
 * Thrown when SCM data was read but cannot be processed, such as a changelist that cannot be
 * uploaded.
 */
public class ScmProcessingException extends CollabClientException {

	public ScmProcessingException(String message) {
		super(message);
	}

	public ScmProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
