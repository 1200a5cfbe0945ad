/*
 * Runs cleartool pwv -root with the queried directory as the working directory, so cleartool
 * reports the view that holds that directory. The first output line, trimmed, is kept as the view
 * root.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cleartool pwv -root": the root directory of the view that holds a directory.
 */
public class ClearCaseCommandPwv extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final File directory;
	private String viewRoot;

	private ClearCaseCommandPwv(ClearCaseClientConfiguration clientConfig, File directory)
	{
		super(clientConfig);
		this.directory = directory;
	}

	@Override
	public List<String> getArgs()
	{
		return Arrays.asList("pwv", "-root");
	}

	@Override
	public File getWorkingDirectory()
	{
		return directory;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
		// With no output lines the root stays null. A first line of only whitespace gives an empty
		// string.
		viewRoot = stdout.length == 0 ? null : StringUtils.trimToEmpty(stdout[0]);
	}

	/** The view root; empty when cleartool prints none. */
	public static String getViewRoot(ClearCaseClientConfiguration clientConfig, File directory, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		ClearCaseCommandPwv cmd = new ClearCaseCommandPwv(clientConfig, directory);
		// The command must run before viewRoot is read, because executeCommandLine fills it
		// through processStdout.
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.viewRoot;
	}
}
