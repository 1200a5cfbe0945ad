package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

/**
 * Thrown when a path is not in a Subversion working copy.
 */
public class SubversionNotWorkingCopyException extends ScmCommunicationException {
	private final File file;

	public SubversionNotWorkingCopyException(File file, String message) {
		super(message);
		this.file = file;
	}

	public SubversionNotWorkingCopyException(File file, String message, Throwable cause) {
		super(message, cause);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
