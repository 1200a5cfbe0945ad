/*
 * Lists local branches by reading "git branch" output line by line. The first two columns of each
 * line hold the "* " marker of the checked-out branch and the rest is the name. Entries in
 * parentheses are skipped, so a detached HEAD leaves no current branch. The result pairs the
 * current branch with every name, in output order.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs "git branch"; the result is the current branch (null when HEAD is detached) and all local
 * branches.
 */
public class GitListBranchesCmd extends GitTextCmd<Pair<String, List<String>>> {

  /**
   * Set only from a starred line that names a branch; stays null when no such line appears.
   */
  private String current;
  private List<String> branches;

  @Override
  public List<String> getCommand() {
    return ImmutableList.of(exe, "branch", "--no-color");
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    // A new list per run; before handleStdOut runs, result pairs null with null.
    branches = new ArrayList<String>();
    String line;
    while ((line = stdout.read()) != null) {
      if (line.length() < 3)
        continue;
      String name = line.substring(2).trim();
      // "(HEAD detached at ...)" or "(no branch)" name no branch.
      if (name.startsWith("("))
        continue;
      branches.add(name);
      // For "* main" the name is "main" and it becomes current; "  dev" is only added to the list.
      if (line.charAt(0) == '*')
        current = name;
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
  public Pair<String, List<String>> result() {
    return Pair.of(current, branches);
  }
}
