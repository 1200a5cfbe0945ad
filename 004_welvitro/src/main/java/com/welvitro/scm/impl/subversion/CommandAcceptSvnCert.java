package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "svn info &lt;url&gt;" answered with "p", so that svn stores the server's certificate as
 * accepted permanently. Standard error is kept for {@link #parseStderr()}.
 */
public class CommandAcceptSvnCert extends SubversionCommand implements ICommandLineText {
	private final String url;
	private String[] stderr = new String[0];

	public CommandAcceptSvnCert(File svnExe, String username, String password, String url) {
		super(svnExe, username, password, null);
		this.url = url;
	}

	@Override
	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("info");
		appendLoginCredentials(args);
		args.add(url);
		return args;
	}

	@Override
	public String getStdin() {
		return "p\n";
	}

	@Override
	public File getWorkingDirectory() {
		return null;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) {
	}

	@Override
	public void processStderr(String[] stderr) {
		this.stderr = stderr;
	}

	/**
	 * Raises the error svn reported, if it is one the Subversion commands know.
	 */
	public void parseStderr() throws IOException, ScmCommunicationException {
		if (stderr.length > 0) {
			super.processStderr(stderr);
		}
	}
}
