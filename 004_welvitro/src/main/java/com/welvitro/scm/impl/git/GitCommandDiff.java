package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "git diff" with the user's arguments, run in the work tree; its output is read as a stream by
 * the caller. Output on stderr is an error. Ten thousand lines of context, as for hg, give the
 * whole files.
 */
public class GitCommandDiff implements ICommandLineText {
  private final File gitExe;
  private final File workingDir;
  private final List<String> userArgs;

  public GitCommandDiff(File gitExe, File workingDir, List<String> userArgs) {
    this.gitExe = gitExe;
    this.workingDir = workingDir;
    this.userArgs = userArgs;
  }

  @Override
  public String getExe() {
    return gitExe == null ? "git" : gitExe.getAbsolutePath();
  }

  @Override
  public List<String> getArgs() {
    return ImmutableList.<String> builder().add("diff", "--no-color", "--no-ext-diff", "-U10000").addAll(userArgs).build();
  }

  @Override
  public String getStdin() {
    return null;
  }

  @Override
  public Charset getIOCharset() {
    return null;
  }

  @Override
  public Map<String, String> getAdditionalEnvironmentVariables() {
    return null;
  }

  @Override
  public File getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public void processStdout(String[] stdout, IProgressMonitor monitor) {
  }

  @Override
  public void processStderr(String[] stderr) throws ScmCommunicationException {
    throw new ScmCommunicationException(StringUtils.join(stderr, "\n"));
  }
}
