/*
 * Runs cleartool -version and returns all of its output lines, joined with the platform line
 * separator, as a single text describing the ClearCase installation.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cleartool -version": the versions of the ClearCase client and server parts.
 */
public class ClearCaseCommandVer extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private String output;

	private ClearCaseCommandVer(ClearCaseClientConfiguration clientConfig)
	{
		super(clientConfig);
	}

	@Override
	public List<String> getArgs()
	{
		return Arrays.asList("-version");
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
		// The lines are joined rather than parsed, so the whole report is kept as printed. With no
		// output lines the result is an empty string.
		output = StringUtils.join(stdout, SystemUtils.LINE_SEPARATOR);
	}

	public static String getServerInfo(ClearCaseClientConfiguration clientConfig, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		ClearCaseCommandVer cmd = new ClearCaseCommandVer(clientConfig);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.output;
	}
}
