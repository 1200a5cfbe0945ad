/*
 * ScmCommunicationException whose message is the file's path followed by a fixed "is a
 * view-private file" phrase.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

public class ClearCaseViewPrivateFileException extends ScmCommunicationException
{
	public ClearCaseViewPrivateFileException(File file)
	{
		super(file.getPath() + " is a view-private file");
	}
}
