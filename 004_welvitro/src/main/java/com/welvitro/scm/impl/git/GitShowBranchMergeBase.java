/*
 * Builds "git show-branch --merge-base" for one branch and its upstream and collects each
 * non-blank trimmed output line into a new list. More than one entry comes back when git prints
 * more than one merge base. A non-zero exit code throws through throwIfNonZeroExitCode.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs "git show-branch --merge-base" for a branch and its upstream; the result is the merge
 * base commit(s).
 */
public class GitShowBranchMergeBase extends GitTextCmd<List<String>> {

  private final String branch;
  private final String upstream;
  private List<String> result;

  public GitShowBranchMergeBase(String branch, String upstream) {
    this.branch = branch;
    this.upstream = upstream;
  }

  @Override
  public List<String> getCommand() {
    // Both names go to git as given; ImmutableList.of rejects null, so neither may be null.
    return ImmutableList.of(exe, "show-branch", "--merge-base", branch, upstream);
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    // A new list per run, so earlier output is never mixed in.
    result = new ArrayList<String>();
    String line;
    while ((line = stdout.read()) != null) {
      if (line.trim().length() > 0)
        result.add(line.trim());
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
  public List<String> result() {
    // Null until handleStdOut has run.
    return result;
  }
}
