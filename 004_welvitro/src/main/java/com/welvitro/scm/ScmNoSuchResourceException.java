package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

/**
 * Thrown when the SCM system has no such file or version.
 */
public class ScmNoSuchResourceException extends ScmCommunicationException {

	public ScmNoSuchResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
