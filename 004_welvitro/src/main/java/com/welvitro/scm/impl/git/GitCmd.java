/*
 * Base for git command objects run by the command runner: it supplies the working directory, a
 * mutable environment map and the executable name, defaulting to git, while each subclass builds
 * its argument list, checks the exit code and yields the result.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.impl.IScmCmd;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class GitCmd<R> implements IScmCmd<R> {
  
  
  File cwd;
  Map<String, String> env = Maps.newHashMap();
  /**
   * The client configuration overwrites this with a configured executable's path before running;
   * subclasses put it first in their command, as GitConfigCmd does.
   */
  String exe = "git";
  
  @Override
  public abstract List<String> getCommand();

  @Override
  public File getWorkingDirectory() {
    return cwd;
  }

  @Override
  public Map<String, String> getEnvironment() {
    return env;
  }

  @Override
  public abstract void handleExit( int exitCode ) throws ScmCommunicationException;

  @Override
  public void setProcess( ICmdProcess process ) {
  }

  @Override
  public abstract R result() throws ScmCommunicationException;

  public String getGitKeyword() {
    return exe;
  }
}
