package com.welvitro.cmdline;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command whose standard output is read as lines of text.
 */
public interface ICommandLineText extends ICommandLine {

  void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException;
}
