package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "accurev diff" through an external diff shim, which is passed to accurev in the AC_DIFF_CLI
 * environment variable.
 */
public class AccuRevCommandDiff extends CommandLineBase implements ICommandLineText {
  private final File accurevExe;
  private final List<String> userArgs;
  private final String shimPath;
  private final List<String> shimArgs;

  /**
   * @param accurevExe the accurev executable
   * @param userArgs   the user-specified arguments to pass to accurev diff
   * @param shimPath   the path to the diff shim; its directory is appended to PATH
   * @param shimArgs   the arguments passed to the shim before the two file names
   */
  public AccuRevCommandDiff(File accurevExe, List<String> userArgs, String shimPath, List<String> shimArgs) throws ScmCommunicationException {
    super(null);
    this.accurevExe = accurevExe;
    this.userArgs = userArgs;
    this.shimPath = shimPath;
    this.shimArgs = shimArgs;
  }

  public String getExe() {
    return accurevExe.getPath();
  }

  @Override
  public Map<String, String> getAdditionalEnvironmentVariables() {
    // Without a shim, no extra environment variables are set.
    if (shimPath == null) {
      return null;
    }
    HashMap<String, String> result = new HashMap<String, String>();
    String path = System.getenv("PATH");
    String shimParent = PathUtils.getParentPath(shimPath);
    final char separator = SystemUtils.IS_OS_WINDOWS ? ';' : ':';
    // The shim directory is appended to the end of PATH. For example, PATH "/usr/bin" with shim
    // "/opt/x/shim" gives "/usr/bin:/opt/x" on non-Windows systems.
    path = path + separator + shimParent;
    result.put("PATH", path);
    // The shim is named relative to its directory, so it is found through the PATH entry added
    // above.
    String relativeShimPath = PathUtils.getRelativePath(shimParent, shimPath);
    // TODO: Missing knowledge about Windows vs. POSIX for command-line escaping.
    ArrayList<String> args = new ArrayList<String>();
    args.add(relativeShimPath);
    args.addAll(shimArgs);
    // "%1" and "%2" are left as literal placeholders for the two file names and always come after
    // the shim arguments.
    args.add("%1");
    args.add("%2");
    String cli = Strings.joinCommandLine(args);
    result.put("AC_DIFF_CLI", cli);

    return result;
  }

  @Override
  public List<String> getArgs() {
    List<String> args = Lists.newArrayList();
    // The executable is not part of these arguments; getExe() supplies it separately.
    args.add("diff");
    args.addAll(userArgs);
    return args;
  }

  public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
  }
}
