/*
 * Runs the external readlink command on one path and keeps the first line of its stdout as the
 * symlink target. The instance supplies the executable, argument and working directory through the
 * command-line interface and receives stdout and stderr through its callbacks. readSymlink is the
 * static entry point: it runs the command and turns a missing target into an error.
 * readSymlinkAsBytes returns the same text as UTF-8 bytes.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class CommandReadLink implements ICommandLineText {
	private final File symlink;
	/**
	 * Stays null until processStdout has run.
	 */
	private String target;

	public CommandReadLink(File symlink) {
		this.symlink = symlink;
	}

	@Override
	public String getExe() {
		return "readlink";
	}

	@Override
	public String getStdin() {
		return null;
	}

	@Override
	public Charset getIOCharset() {
		return null;
	}

	@Override
	public File getWorkingDirectory() throws ScmCommunicationException {
		// Runs in the link's parent directory. For a bare file name with no parent part,
		// getParentFile returns null.
		return symlink.getParentFile();
	}

	@Override
	public List<String> getArgs() {
		// The path is passed as given, so a relative path is also resolved from the working
		// directory.
		return Collections.singletonList(symlink.getPath());
	}

	@Override
	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}

	@Override
	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
		// Any stderr output, even a single line, fails the command.
		if (stderr != null && stderr.length != 0) {
			throw new ScmCommunicationException("Unexpected output on STDERR: " + Strings.getDebugString(stderr));
		}
	}

	@Override
	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		// Only the first stdout line is kept, and any later lines are ignored.
		target = SmartBearUtils.getFirstObject(stdout);
	}

	public String getTarget() {
		return target;
	}

	/**
	 * If the readlink executable is missing, the result is a placeholder text rather than an
	 * exception. If readlink ran but produced no target, an exception reports the path as not
	 * being a symlink.
	 */
	public static String readSymlink(File localPath, IProgressMonitor monitor) throws ScmCommunicationException, CommandLineExeMissingException {
		monitor.beginTask("Reading Symlink Target", 1);
		CommandReadLink readLink = new CommandReadLink(localPath);
		String target;
		try {
			CommandLine.executeCommandLine(readLink, new SubProgressMonitor(monitor, 1));
			target = readLink.getTarget();
		} catch (CommandLineExeMissingException e) {
			target = "(symlink - unable to determine target)";
		}
		if (target == null) {
			throw new ScmCommunicationException(localPath.getPath()
					+ " was not a symlink as expected, this is an issue with your working copy");
		}
		monitor.done();
		return target;
	}

	public static byte[] readSymlinkAsBytes(File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
		String target = readSymlink(localPath, monitor);
		try {
			// The placeholder text from readSymlink is encoded too, so callers cannot tell it from
			// a real target by type.
			return target.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return target.getBytes(StandardCharsets.UTF_8);
		}
	}
}
