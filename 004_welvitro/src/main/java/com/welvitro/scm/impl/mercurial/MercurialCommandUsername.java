package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command that gets the configured Mercurial user name by executing
 * <code>hg show ui.username</code>.
 */
class MercurialCommandUsername extends MercurialCommand implements ICommandLineText {
	private String username;

	/**
	 * Constructs a MercurialCommandUsername instance.
	 * 
	 * @param hgExe
	 *            the local path to the 'hg' command line executable.
	 * @param hgWorkingDir
	 *            the local working copy directory which we're dealing with
	 */
	public MercurialCommandUsername(File hgExe, File hgWorkingDir) {
		super(hgExe, hgWorkingDir);
	}

	@Override
	public List<String> getArgs() {
		List<String> args = super.getArgs();
		// The list from the base class is extended in place, so it must be mutable.
		args.addAll(Arrays.asList("show", "ui.username"));

		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException,
			ScmCommunicationException {
		// Only the first output line is kept. Null or empty output leaves the name null.
		if (null != stdout && 0 < stdout.length) {
			this.username = stdout[0];
		}
	}

	/**
	 * Null until non-empty output has been processed.
	 */
	public String getResult() {
		return username;
	}
}
