package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

/**
 * Thrown when a path in a working copy is not under version control.
 */
public class SubversionNotVersionedResourceException extends ScmCommunicationException {
	private final File file;

	public SubversionNotVersionedResourceException(File file, String message) {
		super(message);
		this.file = file;
	}

	public SubversionNotVersionedResourceException(File file, String message, Throwable cause) {
		super(message, cause);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
