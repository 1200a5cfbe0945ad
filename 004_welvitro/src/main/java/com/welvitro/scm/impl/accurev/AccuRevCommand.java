/*
 * Base for commands that run the accurev command-line client and turn its output into a typed
 * result. The main constructor takes the depot and executable from the client configuration, or
 * uses no depot and a file named "accurev" when there is none. It then checks at once that the
 * depot and workspace needed by the subclass's ConfigRequirement are present, and records the
 * workspace top directory as the working directory. Any line on stderr fails the command, with a
 * login hint when the first line says the user is not authenticated. A nonzero exit code also
 * fails it.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.base.Joiner;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.impl.IScmCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.streams.TypedInputStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class AccuRevCommand<R> implements IScmCmd<R> {

  /**
   * Each constant checks the two inputs a command may need: a depot name, where null, empty or
   * whitespace counts as missing, and a workspace top directory, where null counts as missing.
   */
  enum ConfigRequirement {
    None {
      @Override
      public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
      }
    },
    DepotOnly {
      @Override
      public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
        if (StringUtils.isBlank(depot)) {
          throw new ScmCommunicationException("This AccuRev integration command requires a depot.  " +
              "Either use the `accurev-depot` option to specify a depot or change your working directory.");
        }
      }
    },
    WorkspaceOnly {
      @Override
      public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
        if (top == null) {
          throw new ScmCommunicationException("This AccuRev integration command requires a local workspace.  " +
              "Either use the `accurev-depot` option to specify a depot or change your working directory.");
        }
      }
    },
    DepotOrWorkspace {
      @Override
      public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
        if (StringUtils.isBlank(depot) && top == null) {
          throw new ScmCommunicationException("This AccuRev integration command requires a depot or local workspace.  " +
              "Either use the `accurev-depot` option to specify a depot or change your working directory.");
        }

      }
    },
    DepotAndWorkspace {
      @Override
      public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
        // Passes only when both are present; a blank depot or a null directory each reach the
        // throw.
        if (!StringUtils.isBlank(depot) && top != null)
          return;

        throw new ScmCommunicationException("This AccuRev integration command requires a depot and a local workspace.  " +
            "Either use the `accurev-depot` option to specify a depot or change your working directory.");
      }
    };

    public abstract void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException;
  }

  public AccuRevCommand(AccuRevClientConfiguration clientConfig) throws ScmCommunicationException {
    this.clientConfig = clientConfig;
    if (clientConfig != null) {
      depot = clientConfig.getDepotName();
      accurevExe = clientConfig.accurevExe;
    } else {
      depot = null;
      accurevExe = new File("accurev");
    }

    // Runs while the superclass is still being built, so a subclass's getConfigRequirement must
    // not read its own instance fields, which are not yet set at this point.
    assertConfigRequirement();
  }

  /**
   * Skips the configuration check and never sets top, so getWorkingDirectory returns null for
   * commands built this way.
   */
  public AccuRevCommand(File accurevExe) {
    this.clientConfig = null;
    this.depot = null;
    this.accurevExe = accurevExe;
  }

  /**
   * @return the depot/workspace configuration this command needs in order to run
   */
  protected abstract AccuRevCommand.ConfigRequirement getConfigRequirement();

  private void assertConfigRequirement() throws ScmCommunicationException {
    // Makes the check run at most once per instance.
    if (hasAssertedConfigRequirement)
      return;

    // The workspace top comes from the client configuration when there is one; it is both checked
    // here and returned as the working directory.
    top = null;
    if (getClient() != null)
      top = getClient().getWorkspaceTopDirectory();

    // The skip flag is static, so setting it affects every command in the JVM, not just one
    // instance.
    if (!skipConfigAssertion)
      getConfigRequirement().assertConfigurationIsSufficient(depot, top);
    hasAssertedConfigRequirement = true;
  }

  public final String getDepotName() {
    return depot;
  }

  @Override
  public File getWorkingDirectory() {
    return top;
  }

  protected final String getExe() {
    return accurevExe.getPath();
  }


  protected final AccuRevClientConfiguration getClient() {
    return clientConfig;
  }

  @Override
  public Map<String, String> getEnvironment() {
    return Collections.emptyMap();
  }

  @Override
  public void setProcess(ICmdProcess process) {
    // discard reference
  }

  public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
  }

  public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
  }

  public void handleStdErr(InputStream stderrStream) throws IOException, ScmCommunicationException {
    // Decodes stderr as UTF-8 lines before the list-based handler runs.
    handleStdErr(new SimpleLineReader(new InputStreamReader(stderrStream, StandardCharsets.UTF_8)));
  }

  public void handleStdErr(ITypedInputStream<String> stderrStream) throws IOException, ScmCommunicationException {
    // Reads every line before deciding, so the message can contain all of stderr.
    handleStderr(TypedInputStreamUtils.readAll(stderrStream));
  }

  protected void handleStderr(List<String> stderr) throws ScmCommunicationException {
    // An empty stderr is the only case that does not throw.
    if (stderr.isEmpty())
      return;

    // We recognize an authentication error and massage it
    if (isAuthenticationError(stderr.get(0))) {
      throw new ScmCommunicationException("You need to log into the AccuRev server.  Message from AccuRev: " + stderr.get(0));
    }

    // Any other output becomes one message, with lines joined by newlines; for example, ["a", "b"]
    // gives "a\nb".
    throw new ScmCommunicationException(Joiner.on('\n').join(stderr));
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    ScmCmds.throwIfNonZeroExitCode(exitCode);
  }

  private static final Pattern PATTERN_NOT_AUTHENTICATED = Pattern.compile("not\\sauthenticated", Pattern.CASE_INSENSITIVE);

  /**
   * Blank lines never match. Otherwise the phrase may appear anywhere, in any case, with any
   * single whitespace character between the words; "User NOT authenticated" matches.
   */
  static boolean isAuthenticationError(String line) {
    if (StringUtils.isBlank(line))
      return false;
    return PATTERN_NOT_AUTHENTICATED.matcher(line).find();
  }

  private final String depot;
  private File top;
  private boolean hasAssertedConfigRequirement = false;
  private final AccuRevClientConfiguration clientConfig;
  private final File accurevExe;
  /**
   * Shared by all instances; changed only through skipConfigurationAssertion.
   */
  private static boolean skipConfigAssertion = false;

  static void skipConfigurationAssertion(boolean skip) {
    skipConfigAssertion = skip;
  }
}
