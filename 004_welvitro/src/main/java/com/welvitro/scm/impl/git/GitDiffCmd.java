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
 * Runs "git diff --raw" with the given arguments and reads one {@link DiffPart} per changed file,
 * with full object hashes; renames and copies are detected.
 */
public class GitDiffCmd extends GitTextCmd<List<DiffPart>> {

  private final List<String> args;
  private List<DiffPart> result;

  public GitDiffCmd(List<String> args) {
    this.args = args;
  }

  @Override
  public List<String> getCommand() {
    return ImmutableList.<String> builder()
        .add(exe, "-c", "core.quotepath=false", "diff", "--raw", "--no-abbrev", "-M", "-C")
        .addAll(args).build();
  }

  @Override
  public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    result = new ArrayList<DiffPart>();
    String line;
    while ((line = stdout.read()) != null) {
      DiffPart part = parseRawLine(line);
      if (part != null)
        result.add(part);
    }
  }

  /**
   * Parses one line of raw diff output, e.g.
   * ":100644 100644 &lt;hash&gt; &lt;hash&gt; M\tpath" or, for renames and copies,
   * ":100644 100644 &lt;hash&gt; &lt;hash&gt; R086\told\tnew". Other lines give null.
   */
  static DiffPart parseRawLine(String line) {
    if (!line.startsWith(":"))
      return null;
    int tab = line.indexOf('\t');
    if (tab < 0)
      return null;
    String[] fields = line.substring(1, tab).split(" ");
    String[] paths = line.substring(tab + 1).split("\t");
    if (fields.length < 5)
      return null;
    DiffPart part = new DiffPart();
    part.origin.perms = fields[0];
    part.target.perms = fields[1];
    part.origin.hash = fields[2];
    part.target.hash = fields[3];
    part.op = fields[4];
    part.origin.path = paths[0];
    part.target.path = paths.length > 1 ? paths[1] : paths[0];
    return part;
  }

  @Override
  public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }

  @Override
  public List<DiffPart> result() {
    return result;
  }
}
