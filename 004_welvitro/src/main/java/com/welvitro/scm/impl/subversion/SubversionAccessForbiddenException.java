package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

/**
 * Thrown when the Subversion server refuses access.
 */
public class SubversionAccessForbiddenException extends ScmCommunicationException {

	public SubversionAccessForbiddenException(String message) {
		super(message);
	}
}
