/*
 * Passes the raw bytes of "git show <object>" straight to the caller's reader, which must consume
 * stdout itself; the command yields nothing. Stderr output or a non-zero exit counts as an error
 * in the base class.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Runs "git show &lt;object&gt;" and hands the raw content to the given reader.
 */
public class GitShowCmd extends GitStreamCmd<Void> {

  private final String object;
  private final UnsafeLambda<Void, InputStream, IOException> reader;

  public GitShowCmd(String object, UnsafeLambda<Void, InputStream, IOException> reader) {
    this.object = object;
    this.reader = reader;
  }

  @Override
  public List<String> getCommand() {
    return ImmutableList.of(exe, "show", object);
  }

  @Override
  public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
    // The reader works on the live stream, and any IOException it throws passes out unchanged.
    reader.f(stdout);
  }

  @Override
  public Void result() {
    return null;
  }
}
