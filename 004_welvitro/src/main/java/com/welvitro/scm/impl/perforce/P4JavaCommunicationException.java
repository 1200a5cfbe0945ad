/*
 * Wraps a p4java failure as an ScmCommunicationException and keeps the original reachable. With a
 * message, the text becomes "message: original message".
 */
package com.welvitro.scm.impl.perforce;

import com.perforce.p4java.exception.P4JavaException;
import com.welvitro.cmdline.ScmCommunicationException;

public class P4JavaCommunicationException extends ScmCommunicationException {

	private final P4JavaException e;
	
	public P4JavaCommunicationException(P4JavaException e) {
		super(e);
		this.e = e;
	}
	
	public P4JavaCommunicationException(String message, P4JavaException e) {
		super(message + ": "+e.getMessage(), e);
		this.e = e;
	}
	
	public P4JavaException getP4JavaException() {
		return e;
	}
}
