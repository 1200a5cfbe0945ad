/*
 * Runs git config with the given arguments and collects each stdout line as one result entry, so
 * for a single key such as user.name the list holds that key's value. Nothing is written to stdin,
 * and the exit code is checked by the shared helper.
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

public class GitConfigCmd extends GitTextCmd<List<String>> {
  
  private List<String> args;
  
  private List<String> result;
  
  public GitConfigCmd( List<String> args) {
    super();
    this.args = args;
  }

  @Override
  public List<String> getCommand() {
    // Example: args [remote.origin.url] give the command git config remote.origin.url.
    return ImmutableList.<String> builder().add(exe, "config").addAll(args).build();
  }

  @Override
  public void handleStdOut( ITypedInputStream<String> stdout ) throws IOException,
      ScmCommunicationException
  {
    // The list is created only when stdout is handled, so result() returns null before that.
    result = new ArrayList<String>();
    String line;
    while( (line = stdout.read()) != null )
      result.add(line);
  }

  @Override
  public void handleStdIn( ITypedOutputStream<String> stdin ) throws IOException,
      ScmCommunicationException
  {
  }

  @Override
  public void handleExit( int exitCode ) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }

  @Override
  public List<String> result() {
    return result;
  }
}
