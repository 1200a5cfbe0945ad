/*
 * Builds one sscm invocation. The given arguments come first, then "-z" with the server, then the
 * "-y" login. The executable path comes from the configuration. CommandLine.executeCommandLine
 * hands standard output to processStdout, and callers read it afterwards through getOutput.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One sscm command with the server (-z) and login (-y user:password, or -y alone for single sign-on)
 * of the configuration; its standard output is kept as lines.
 */
class SurroundCommand extends CommandLineBase implements ICommandLineText {
	private final List<String> args;
	private final File workingDirectory;
	/**
	 * Empty rather than null until the command has run.
	 */
	private String[] output = new String[0];

	SurroundCommand(SurroundClientConfiguration clientConfig, File workingDirectory, String... args) {
		super(clientConfig);
		this.workingDirectory = workingDirectory;
		// Copied into an ArrayList because the fixed-size list from Arrays.asList would reject the
		// options added below.
		this.args = new ArrayList<String>(Arrays.asList(args));
		if (StringUtils.isNotBlank(clientConfig.getServer())) {
			// The option and its value are joined with no space; a blank server adds no -z.
			this.args.add("-z" + clientConfig.getServer());
		}
		// Single sign-on takes precedence and sends a bare "-y". With no single sign-on and a
		// blank user, no -y is added at all.
		if (clientConfig.isSingleSignOn()) {
			this.args.add("-y");
		} else if (StringUtils.isNotBlank(clientConfig.getUser())) {
			// A null password becomes empty, so user "build" gives "-ybuild:".
			this.args.add("-y" + clientConfig.getUser() + ":" + StringUtils.defaultString(clientConfig.getPassword()));
		}
	}

	public String getExe() {
		return ((SurroundClientConfiguration) getClientConfiguration()).getSscmExe().getPath();
	}

	public List<String> getArgs() {
		return args;
	}

	@Override
	public File getWorkingDirectory() {
		return workingDirectory;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) {
		output = stdout;
	}

	String[] getOutput() {
		return output;
	}
}
