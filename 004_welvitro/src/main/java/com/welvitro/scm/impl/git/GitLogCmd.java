package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs "git log" and reads one {@link LogEntry} per commit, newest first, each with the files it
 * changed. Either the history of one revision, optionally limited to paths and to a number of
 * commits, or the commits of a range "from..to".
 */
public class GitLogCmd extends GitTextCmd<List<LogEntry>> {

  /** Starts the header line of a commit. */
  private static final char START = '\u0001';
  /** Separates the fields of the header line. */
  private static final String SEP = "\u0002";
  /** Ends the message of a commit. */
  private static final char END = '\u0003';

  private final List<String> revArgs;
  private final List<File> paths;
  private final int maxCount;
  private List<LogEntry> result;

  public GitLogCmd(String revspec, List<File> paths, int maxCount) {
    this.revArgs = ImmutableList.of(revspec);
    this.paths = paths;
    this.maxCount = maxCount;
  }

  /**
   * The commits reachable from "to" but not from "from".
   */
  public GitLogCmd(String from, String to) {
    this.revArgs = ImmutableList.of(from + ".." + to);
    this.paths = null;
    this.maxCount = -1;
  }

  @Override
  public List<String> getCommand() {
    ImmutableList.Builder<String> cmd = ImmutableList.<String> builder()
        .add(exe, "-c", "core.quotepath=false", "log", "--root", "--raw", "--no-abbrev", "-M", "-C",
            "--format=" + START + "%H" + SEP + "%T" + SEP + "%P" + SEP + "%an" + SEP + "%cn" + SEP + "%at%n%B" + END);
    if (maxCount > 0)
      cmd.add("-n", Integer.toString(maxCount));
    cmd.addAll(revArgs);
    cmd.add("--");
    if (paths != null) {
      for (File path : paths)
        cmd.add(path.getPath());
    }
    return cmd.build();
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    result = new ArrayList<LogEntry>();
    LogEntry entry = null;
    StringBuilder message = null;
    String line;
    while ((line = stdout.read()) != null) {
      if (line.length() > 0 && line.charAt(0) == START) {
        entry = new LogEntry();
        result.add(entry);
        String[] fields = line.substring(1).split(SEP, -1);
        entry.commit = fields[0];
        entry.tree = fields[1];
        for (String parent : fields[2].split(" ")) {
          if (parent.length() > 0)
            entry.parents.add(parent);
        }
        entry.author = fields[3];
        entry.committer = fields[4];
        entry.date = new Date(Long.parseLong(fields[5]) * 1000L);
        message = new StringBuilder();
      } else if (message != null) {
        int end = line.indexOf(END);
        if (end >= 0) {
          message.append(line, 0, end);
          entry.message = message.toString().trim();
          message = null;
        } else {
          message.append(line).append('\n');
        }
      } else if (entry != null) {
        DiffPart part = GitDiffCmd.parseRawLine(line);
        if (part != null)
          entry.diffs.add(part);
      }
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
  public List<LogEntry> result() {
    return result;
  }
}
