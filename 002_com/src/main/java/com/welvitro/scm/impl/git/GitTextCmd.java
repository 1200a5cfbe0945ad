/*
 * Base for Git commands whose streams carry text: subclasses read stdout and feed stdin, and the
 * stderr handling is shared here.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class GitTextCmd<R> extends GitCmd<R> implements IScmTextCmd<R> {
  private static final Log LOG = LogFactory.getLog(GitTextCmd.class);

  @Override
  public abstract void handleStdOut(ITypedInputStream<String> stdout)
          throws IOException, ScmCommunicationException;

  @Override
  public abstract void handleStdIn(ITypedOutputStream<String> stdin)
          throws IOException, ScmCommunicationException;

  @Override
  public void handleStdErr(ITypedInputStream<String> stderr)
          throws IOException, ScmCommunicationException {
    try {
      // Passes a case-insensitive pattern for lines that start with warning:, and raises
      // ScmCommunicationException when stderr is judged not empty.
      ScmCmds.throwIfNotEmpty(stderr, "(?i)^warning:.*");
    } catch(ScmCommunicationException sce) {
      // Only a message that contains git's line-ending notice is logged and swallowed; every other
      // failure is rethrown unchanged.
      if(sce.getMessage().contains("The file will have its original line endings in your working directory.")) {
        LOG.warn("Suppressing git line-ending warning.");
        return;
      }

      throw sce;
    }
  }
}
