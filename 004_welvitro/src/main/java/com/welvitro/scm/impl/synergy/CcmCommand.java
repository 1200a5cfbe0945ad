/*
 * Describes one ccm invocation: the executable, a mutable argument list, the work area as working
 * directory, and CCM_ADDR in the environment once a session address exists. After CommandLine runs
 * it, processStdout stores the output lines, which getOutput returns.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One ccm command, run in the work area and, once a session is started, against that session's
 * address (CCM_ADDR). Its standard output is kept as lines.
 */
class CcmCommand extends CommandLineBase implements ICommandLineText
{
  private final String exe;
  private final File root;
  private final String ccmAddr;
  private final List<String> args;
  /**
   * Before a run, getOutput gives an empty array rather than null.
   */
  private String[] output = new String[0];

  CcmCommand(String exe, File root, String ccmAddr, String... args)
  {
    super(null);
    this.exe = exe;
    this.root = root;
    this.ccmAddr = ccmAddr;
    // Copied into a mutable list, so subclasses such as CcmStart can append options through
    // getArgs.
    this.args = new ArrayList<String>(Arrays.asList(args));
  }

  public String getExe()
  {
    return exe;
  }

  public List<String> getArgs()
  {
    return args;
  }

  public File getWorkingDirectory()
  {
    return root;
  }

  public Map<String, String> getAdditionalEnvironmentVariables()
  {
    // Without an address no variable is added; CcmStart relies on this because it runs before any
    // session exists.
    return ccmAddr == null ? null : Collections.singletonMap("CCM_ADDR", ccmAddr);
  }

  public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
  {
    output = stdout;
  }

  String[] getOutput()
  {
    return output;
  }
}
