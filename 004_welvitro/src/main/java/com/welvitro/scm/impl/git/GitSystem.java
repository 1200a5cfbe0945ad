/*
 * Describes Git as one enum constant: names, capability flags (commits and local commits, diffs,
 * no access checks) and the lookup of a client configuration. The lookup runs "git rev-parse" in
 * the file's directory, first asking whether the repository is bare and where its git directory
 * is, otherwise asking for the top of the work tree. That root becomes the working directory of an
 * auto-debugging command runner, handed with the skip-index option and the git executable to
 * GitClientConfiguration. A git that cannot be run or a failing rev-parse gives null, which the
 * options-only lookup turns into ScmConfigurationException.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.cmd.impl.AutoDebugCommandRunner;
import com.welvitro.scm.cmd.impl.CommandRunner;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Git, run through the git executable. A directory belongs to Git when "git rev-parse" finds the
 * top of its work tree, or the repository itself when it is bare; commands then run there.
 */
public enum GitSystem implements IScmSystem {

  INSTANCE;

  /**
   * Used only at debug level, for lookups that end in null.
   */
  private static final Log LOG = LogFactory.getLog(GitSystem.class);

  public static final String TOKEN = "git";

  /**
   * Two labels, matching getConfigA and getConfigB as printed by formatClientConfiguration.
   */
  private static final IScmConnectionParameterLabels CONFIGURATION_LABELS =
      new ScmConnectionParameterLabels("Origin URL", "Root commit");

  @Override
  public String getName() {
    return "Git";
  }

  @Override
  public String getToken() {
    return TOKEN;
  }

  @Override
  public Set<String> getTokenAliases() {
    return Collections.emptySet();
  }

  @Override
  public String getVendorName() {
    return "Open Source";
  }

  @Override
  public String getSubmittedAtomicChangelistsText() {
    return "commits";
  }

  @Override
  public String getLocalAtomicChangelistsText() {
    return "local commits";
  }

  @Override
  public boolean supportsSubmittedAtomicChangelists() {
    return true;
  }

  @Override
  public boolean supportsCheckingAccessPermission() {
    return false;
  }

  @Override
  public boolean supportsLocalAtomicChangelists() {
    return true;
  }

  @Override
  public boolean supportsDiffs() {
    return true;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser auth, IProgressMonitor progress)
      throws ScmConfigurationException {
    // The git-repository option, when set, replaces the default working directory.
    File dir = options.getGitRepository() != null ? options.getGitRepository() : PathUtils.getDefaultWorkingDirectory();
    IScmClientConfiguration config = getClientConfiguration(dir, options, auth, progress);
    if (config == null) {
      throw new ScmConfigurationException("Couldn't verify Git configuration. Is " + dir + " within a Git work tree?");
    }
    return config;
  }

  /**
   * Null when the file is not in a Git work tree or bare repository, or git cannot be run.
   */
  @Override
  public IScmClientConfiguration getClientConfiguration(File file, IScmOptions options, IAskUser auth,
      IProgressMonitor progress) throws ScmConfigurationException {
    // Unlike the CVS lookup, only an existing plain file is judged by its parent; a path that does
    // not exist is used as the directory itself.
    File dir = file.isFile() ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
    File gitExe = options.getGitExe();
    try {
      // In a bare repository the output is "true" and then the absolute git directory, so the
      // second line is the root; in a work tree the first line is "false" and a second rev-parse
      // asks for the top level.
      List<String> bare = revParse(dir, gitExe, "--is-bare-repository", "--absolute-git-dir");
      String root = "true".equals(SmartBearUtils.getFirstObject(bare)) ? bare.get(1)
          : SmartBearUtils.getFirstObject(revParse(dir, gitExe, "--show-toplevel"));
      // Nothing printed means no root, so the lookup answers null.
      if (StringUtils.isEmpty(root))
        return null;
      File checkout = new File(root);
      // Rooted at the checkout, so later commands run from the top of the work tree or the bare
      // repository whatever directory was probed.
      ScmCmdRunner runner = new ScmCmdRunner(new AutoDebugCommandRunner(new CommandRunner(checkout)));
      // A null option counts as false.
      boolean skipIndex = Boolean.TRUE.equals(options.getGitSkipIndex());
      return new GitClientConfiguration(checkout, runner, skipIndex, gitExe);
    } catch (CommandLineExeMissingException e) {
      // Git could not be run: logged with its stack trace, and the lookup answers null instead of
      // failing.
      LOG.debug(e.getMessage(), e);
      return null;
    } catch (ScmCommunicationException e) {
      // Rev-parse failed, typically outside any repository: logged without a trace, and the lookup
      // answers null.
      LOG.debug(dir + " is not in a Git work tree: " + e.getMessage());
      return null;
    } finally {
      // Runs on every path, including both catches.
      if (progress != null)
        progress.done();
    }
  }

  /**
   * "git rev-parse" with the given options, run in dir: its output lines.
   */
  private static List<String> revParse(File dir, File gitExe, String... options) throws ScmCommunicationException {
    // Both the command's cwd and the runner's directory are set to dir.
    RevParseCmd revParse = new RevParseCmd(options);
    revParse.cwd = dir;
    if (gitExe != null)
      revParse.exe = gitExe.getAbsolutePath();
    // A plain runner, without the auto-debug wrapper used for the configured checkout.
    return new ScmCmdRunner(new CommandRunner(dir)).run(revParse);
  }

  private static class RevParseCmd extends GitConfigCmd {
    private final String[] options;

    RevParseCmd(String... options) {
      // getCommand below replaces the base command entirely, so no arguments are passed up.
      super(Collections.<String> emptyList());
      this.options = options;
    }

    @Override
    public List<String> getCommand() {
      // For "--show-toplevel" the command is the executable, "rev-parse", "--show-toplevel".
      return ImmutableList.<String> builder().add(exe, "rev-parse").add(options).build();
    }
  }

  @Override
  public String formatVersion(String version) {
    return version;
  }

  @Override
  public String formatChangelist(String version) {
    return version;
  }

  @Override
  public String formatClientConfiguration(IScmConnectionParameters serverConfig) {
    // Null parts print as empty strings, so an origin URL "u" without a root commit prints as "u
    // ".
    return StringUtils.defaultString(serverConfig.getConfigA()) + " " + StringUtils.defaultString(serverConfig.getConfigB());
  }

  @Override
  public IScmConnectionParameterLabels getClientConfigurationLabels() {
    return CONFIGURATION_LABELS;
  }

  @Override
  public boolean canMapToServer(IScmConnectionParameters serverConfig) {
    // Always false, so servers are never mapped and initializeServer has nothing to do.
    return false;
  }

  @Override
  public void initializeServer(IScmServer server, IScmConnectionParameters serverConfig) {
  }

  @Override
  public Tuple<String> getNamedVersionDescription() {
    return null;
  }

  @Override
  public void checkAccessPermission(IScmOptions options, IAskUser auth, String serverUser, String serverName,
      InetAddress userAddress, IProgressMonitor progress)
      throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
    // Access permission checks are not supported for Git
  }
}
