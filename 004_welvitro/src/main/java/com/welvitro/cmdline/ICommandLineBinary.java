package com.welvitro.cmdline;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command whose standard output is read as raw bytes.
 */
public interface ICommandLineBinary extends ICommandLine {

  void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException;
}
