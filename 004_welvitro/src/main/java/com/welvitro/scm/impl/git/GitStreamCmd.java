package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A git command whose output is read as bytes. It writes nothing to git, and any output on
 * stderr or a non-zero exit code is an error.
 */
public abstract class GitStreamCmd<R> extends GitCmd<R> implements IScmStreamCmd<R> {

  @Override
  public abstract void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException;

  @Override
  public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
    ScmCmds.throwIfNotEmpty(stderr);
  }

  @Override
  public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }
}
