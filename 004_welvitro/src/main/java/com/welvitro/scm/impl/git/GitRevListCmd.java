/*
 * Builds "git rev-list" followed by the caller's arguments in their order, and collects each
 * non-blank output line, trimmed, into a new list. A non-zero exit code is turned into
 * ScmCommunicationException by throwIfNonZeroExitCode.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs "git rev-list" with the given arguments; the result is the listed commit hashes, newest
 * first.
 */
public class GitRevListCmd extends GitTextCmd<List<String>> {

  private final List<String> args;
  private List<String> result;

  public GitRevListCmd(String... args) {
    // The varargs array is wrapped, not copied; with no arguments the command is just "git
    // rev-list".
    this.args = Arrays.asList(args);
  }

  @Override
  public List<String> getCommand() {
    return ImmutableList.<String> builder().add(exe, "rev-list").addAll(args).build();
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    result = new ArrayList<String>();
    String line;
    while ((line = stdout.read()) != null) {
      // Blank lines, such as a trailing empty one, are dropped and surrounding spaces removed.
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
