/*
 * Finds shell aliases by running the user's shell as a login shell with the alias command and
 * parsing each output line into a name-to-command map. findAliases drives the work: it returns
 * null on systems without alias support, runs the command through CommandLine and then hands back
 * the map that processStdout filled. Any stderr output aborts the run with an exception.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.EnvironmentUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class AliasCommand implements IScmCommandLineText {

	/**
	 * Filled by processStdout. A repeated alias name keeps the last value seen.
	 */
	public final Map<String, String> aliases = new HashMap<String, String>();

	/**
	 * For the line alias ll='ls -l', group 1 is ll and group 2 is ls -l. Lines that do not end in
	 * a single quote, or lack the alias prefix, do not match and are skipped.
	 */
	private static final Pattern ALIAS_PATTERN = Pattern
			.compile("alias (.*)='(.*)'");

	AliasCommand() {
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor)
			throws ScmCommunicationException {
		// One unit of work per output line, whether or not the line matches.
		monitor.beginTask("Processing aliases", stdout.length);
		for (String alias : stdout) {
			Matcher matcher = ALIAS_PATTERN.matcher(alias);
			if (matcher.matches()) {
				String key = matcher.group(1);
				String value = matcher.group(2);
				ScmUtils.getLog().debug("Found alias " + key + "='" + value + "'");
				aliases.put(key, value);
			}
			monitor.worked(1);
		}
		monitor.done();
	}

	public IScmClientConfiguration getClientConfiguration() {
		return null;
	}

	/**
	 * Uses the SHELL environment variable when it is set and non-empty, otherwise plain sh.
	 */
	public String getExe() {
		String shell = EnvironmentUtils.getEnv("SHELL");
		if (StringUtils.isNotEmpty(shell)) {
			return shell;
		}
		return "sh";
	}

	public String getStdin() {
		return null;
	}

	public Charset getIOCharset() {
		return null;
	}

	public File getWorkingDirectory() {
		return null;
	}

	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}

	/**
	 * -l starts a login shell, so login startup files run before -c executes the alias builtin.
	 */
	public List<String> getArgs() {
		List<String> list = new ArrayList<String>();
		list.add("-l");
		list.add("-c");
		list.add("alias");
		return list;
	}

	/**
	 * Lines are joined with \r\n here, not the platform separator used in CommandLineBase.
	 */
	public void processStderr(String[] stderr) throws ScmCommunicationException {
		throw new ScmCommunicationException(StringUtils.join(stderr, "\r\n"));
	}

	/**
	 * Returns true if on an OS where the shell allows aliases
	 */
	public static boolean isAliasOS() {
		return SystemUtils.IS_OS_UNIX || EnvironmentUtils.isCygwin();
	}

	/**
	 * Null means aliases are not supported on this OS, while an empty map means none were found.
	 * The caller's monitor is not passed on.
	 */
	public static Map<String, String> findAliases(IProgressMonitor monitor)
			throws ScmCommunicationException {
		if (!isAliasOS()) {
			return null;
		}
		AliasCommand ac = new AliasCommand();
		CommandLine.executeCommandLine(ac, new NullProgressMonitor());
		return ac.aliases;
	}

}
