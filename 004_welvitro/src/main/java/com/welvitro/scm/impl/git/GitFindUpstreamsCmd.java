package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs "git for-each-ref" and maps each ref to its upstream, e.g. "refs/heads/main" to
 * "refs/remotes/origin/main"; a symbolic ref such as "refs/remotes/origin/HEAD" maps to its
 * target.
 */
public class GitFindUpstreamsCmd extends GitTextCmd<Map<String, String>> {

  private Map<String, String> result;

  @Override
  public List<String> getCommand() {
    return ImmutableList.of(exe, "for-each-ref", "--format=%(refname) %(upstream) %(symref)");
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    result = new HashMap<String, String>();
    String line;
    while ((line = stdout.read()) != null) {
      // Lines come trimmed: a ref with no symref ends at its upstream, one with neither at its name.
      String[] fields = line.split(" ", -1);
      if (fields.length < 2)
        continue;
      String target = fields[1].length() > 0 || fields.length < 3 ? fields[1] : fields[2];
      if (target.length() > 0)
        result.put(fields[0], target);
    }
  }

  @Override
  public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }

  @Override
  public Map<String, String> result() {
    return result;
  }
}
