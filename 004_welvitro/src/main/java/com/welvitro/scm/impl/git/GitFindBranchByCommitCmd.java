/*
 * Finds the branches that contain a commit by reading the "git branch" listing from stdout as
 * UTF-8. Each line loses its two-character marker column; entries in parentheses and "name ->
 * target" alias lines are skipped, and remote-tracking names lose their "remotes/<remote>/"
 * prefix. Names are kept once each, in the order first seen. Stderr is only logged, by the base
 * class.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs "git branch -a --contains &lt;commit&gt;"; lists the branches, local and remote-tracking,
 * that contain the commit.
 */
public class GitFindBranchByCommitCmd extends GitStreamCmdExtended<List<String>> {

  private final String commit;
  /**
   * Filled by handleStdOut and handed out by both getBranches and result; it is never cleared, so
   * running the command again would add to it.
   */
  private final List<String> branches = new ArrayList<String>();

  public GitFindBranchByCommitCmd(String commit) {
    this.commit = commit;
  }

  @Override
  public List<String> getCommand() {
    return ImmutableList.of(getGitKeyword(), "branch", "-a", "--no-color", "--contains", commit);
  }

  @Override
  public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stdout, "UTF-8"));
    String line;
    while ((line = reader.readLine()) != null) {
      // A line shorter than the marker column plus one character holds no name.
      if (line.length() < 3)
        continue;
      String name = line.substring(2).trim();
      if (name.startsWith("(") || name.contains(" -> "))
        continue;
      // "remotes/origin/x" is fetched as "x" from origin.
      if (name.startsWith("remotes/")) {
        // For "remotes/origin/feature/x" the search for '/' starts at index 8, finds the slash at
        // 14, and leaves "feature/x".
        name = name.substring(name.indexOf('/', "remotes/".length()) + 1);
      }
      // A local branch and a remote-tracking branch of the same short name end up as one entry.
      if (!branches.contains(name))
        branches.add(name);
    }
  }

  public List<String> getBranches() {
    return branches;
  }

  @Override
  public List<String> result() {
    return branches;
  }
}
