package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A stream command for git extensions (such as git-lfs) that report progress on stderr: stderr is
 * only logged, stdout is ignored unless a subclass reads it, and a non-zero exit code is an error.
 */
public abstract class GitStreamCmdExtended<R> extends GitStreamCmd<R> {
  private static final Log LOG = LogFactory.getLog(GitStreamCmdExtended.class);

  @Override
  public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
  }

  @Override
  public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
    String text = IOUtils.toString(stderr, "UTF-8");
    if (text.length() > 0) {
      LOG.debug(getCommand() + ": " + text);
    }
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }
}
