/*
 * Wraps a PerforceCommandBase as an ICommandLineText for a second run. The command line, input,
 * charset, environment and working directory are read from the wrapped command at call time, so
 * options changed since the first run take effect. Output does not go to the wrapped command:
 * stdout is parsed into chunks and stderr kept as it is, both for the caller to fetch.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a Perforce command again, with the command line its options now give (for instance with
 * the password or ticket added), and keeps its output for the command to use in place of the first
 * run's.
 */
class PerforceWrapperCommand implements ICommandLineText {
	private static final Log LOG = LogFactory.getLog(PerforceWrapperCommand.class);

	private final PerforceCommandBase command;
	/**
	 * Both arrays start empty, so the getters return empty arrays before any output arrives.
	 */
	private CommandChunk[] chunks = new CommandChunk[0];
	private String[] stderr = new String[0];

	public PerforceWrapperCommand(final PerforceCommandBase command, final boolean retryWithPassword) {
		this.command = command;
		if (LOG.isDebugEnabled()) {
			// retryWithPassword only picks the wording of this debug message.
			LOG.debug("Retrying p4 " + command.getCommand() + (retryWithPassword ? " with the password" : " with a ticket"));
		}
	}

	public String getExe() {
		return command.getExe();
	}

	public List<String> getArgs() {
		return command.getArgs();
	}

	public String getStdin() {
		return command.getStdin();
	}

	public Charset getIOCharset() {
		return command.getIOCharset();
	}

	public Map<String, String> getAdditionalEnvironmentVariables() {
		return command.getAdditionalEnvironmentVariables();
	}

	public File getWorkingDirectory() throws ScmCommunicationException {
		return command.getWorkingDirectory();
	}

	public void processStdout(final String[] stdout, final IProgressMonitor monitor) throws ScmCommunicationException {
		// Parsed the way the wrapped command expects; the flag follows from whether that command
		// runs with -s.
		chunks = CommandChunk.parseChunks(stdout, !command.useSwitchS());
	}

	public void processStderr(final String[] stderr) {
		this.stderr = stderr;
	}

	public CommandChunk[] getChunks() {
		return chunks;
	}

	public String[] getStderr() {
		return stderr;
	}
}
