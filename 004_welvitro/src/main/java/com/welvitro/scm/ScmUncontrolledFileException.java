package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

/**
 * Thrown when a file is not under the control of the SCM system that was asked about it.
 */
public class ScmUncontrolledFileException extends ScmCommunicationException {

	public ScmUncontrolledFileException(String message) {
		super(message);
	}

	public ScmUncontrolledFileException(IScmSystem system, File file) {
		super("File '" + file + "' is not controlled by " + system.getName());
	}
}
