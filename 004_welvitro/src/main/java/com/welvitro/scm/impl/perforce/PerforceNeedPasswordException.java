/*
 * Exception raised when p4 reports that a password is needed, wrapping p4's message with login
 * instructions.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

class PerforceNeedPasswordException extends ScmCommunicationException {

	public PerforceNeedPasswordException(String message) {
		super("p4 returned \"" + message + "\".  You must either login to Perforce with 'p4 login', or set the 'p4passwd' global option.");
	}
}
