/*
 * Runs "sscm property" from the file's parent directory, passing only the file name. It hands the
 * output and the file's path as given to SurroundProperties.parse.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "sscm property" of a local file, run in the file's directory.
 */
public final class SurroundCommandProperty {
	/**
	 * Not instantiable; the class only offers the static call.
	 */
	private SurroundCommandProperty() {
	}

	public static SurroundProperties getFileProperties(SurroundClientConfiguration clientConfig, File localPath, IProgressMonitor monitor)
			throws ScmCommunicationException {
		SurroundCommand cmd = new SurroundCommand(clientConfig, localPath.getAbsoluteFile().getParentFile(), "property", localPath.getName());
		CommandLine.executeCommandLine(cmd, monitor);
		return SurroundProperties.parse(cmd.getOutput(), localPath.getPath());
	}
}
