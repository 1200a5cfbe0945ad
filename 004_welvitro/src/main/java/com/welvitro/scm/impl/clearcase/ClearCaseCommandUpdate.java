/*
 * Runs cleartool update -force through the shared command-line runner and ignores its standard
 * output. Only a failure of the run reaches the caller, as a ScmCommunicationException.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cleartool update -force": brings the snapshot view that holds the context directory up to date.
 */
public class ClearCaseCommandUpdate extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private ClearCaseCommandUpdate(ClearCaseClientConfiguration clientConfig)
	{
		super(clientConfig);
	}

	@Override
	public List<String> getArgs()
	{
		return Arrays.asList("update", "-force");
	}

	/**
	 * The output of the update is discarded rather than parsed.
	 */
	public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
	}

	public static void update(ClearCaseClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CommandLine.executeCommandLine(new ClearCaseCommandUpdate(clientConfig), monitor);
	}
}
