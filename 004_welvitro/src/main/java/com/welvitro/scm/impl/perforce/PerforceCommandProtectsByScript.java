/*
 * Runs an external script in place of the "p4 protects" command and answers permission questions
 * from what that script prints. The script is the executable, and getArgs builds its command line
 * from the port, user, host and depot path. Parsing of stdout and stderr, and every permission
 * check, is handed to one inner PerforceCommandProtects built from the same user, host and depot
 * path. That inner object therefore holds the parsed state that hasAccessPermission later reads.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs &quot;p4&quot; command &quot;protects&quot; via a script.
 */
class PerforceCommandProtectsByScript extends CommandLineBase implements IScmCommandLineText, IProtects {
	public PerforceCommandProtectsByScript(final String script, final String p4port, final String user,
			final InetAddress host, final String depotPath) {
		super(null);
		// The inner command is never run itself; it only parses the script's output and keeps the
		// result for hasAccessPermission.
		protects = new PerforceCommandProtects(null, user, host, depotPath);
		this.script = script;
		this.p4port = p4port;
		this.user = user;
		this.host = host;
		this.depotPath = depotPath;
	}
	@Override
	public String getExe() {
		return script;
	}

	@Override
	public List<String> getArgs() {
		final List<String> args = new ArrayList<String>();
		// Argument order is fixed: -p port, -u user, -h host address, then the depot path last; a
		// null host fails here with a NullPointerException.
		args.add("-p");
		args.add(p4port);
		args.add("-u");
		args.add(user);
		args.add("-h");
		// The numeric address text is passed, not a host name.
		args.add(host.getHostAddress());
		args.add(depotPath);
		return args;
	}

	@Override
	public void processStderr(final String[] stderr) throws IOException, ScmCommunicationException {
		protects.processStderr(stderr);
	}

	@Override
	public void processStdout(final String[] stdout, final IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		protects.processStdout(stdout, monitor);
	}

	@Override
	public boolean hasAccessPermission(final IProtects.AccessPermission permission) {
		return protects.hasAccessPermission(permission);
	}

	private final String script;
	private final String p4port;
	private final String user;
	private final InetAddress host;
	private final String depotPath;
	private final PerforceCommandProtects protects;
}
