/*
 * Describes Perforce to the generic SCM layer: its names, token and alias, feature flags, revision
 * and changelist formatting, and how connection parameters map to a server. Client configurations
 * are delegated to the P4System singleton. checkAccessPermission chooses one of three ways to run
 * a protections check and throws when read access is missing. The private constructor leaves
 * INSTANCE as the only instance, and every field is a static final constant.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.SCMSubmittedChangelistText;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.newp4.P4System;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Describes the Perforce SCM system and provides its client configurations.
 */
public class PerforceSystem implements IScmSystem {
  private static final Log LOG = LogFactory.getLog(PerforceSystem.class);

  public static final String TOKEN = "perforce";

  //
  // Error messages from P4 command line client
  //
  static final Pattern PASSWORD_INVALID_OR_UNSET_ERROR = Pattern.compile("Perforce password \\(P4PASSWD\\) invalid or unset.");
  static final Pattern SESSION_EXPIRED_ERROR = Pattern.compile("Your session has expired, please login again.");
  static final Pattern SESSION_LOGGED_OUT_ERROR = Pattern.compile("Your session was logged out, please login again.");

  @Override
  public String getName() {
    return "Perforce";
  }

  @Override
  public String getToken() {
    return TOKEN;
  }

  @Override
  public Set<String> getTokenAliases() {
    // Lets "p4" be used in place of TOKEN.
    return Collections.singleton("p4");
  }

  @Override
  public String getVendorName() {
    return "Perforce Software";
  }

  @Override
  public boolean supportsCheckingAccessPermission() {
    return true;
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
  public boolean supportsSubmittedAtomicChangelists() {
    return true;
  }

  @Override
  public String getLocalAtomicChangelistsText() {
    return "Pending Changelists";
  }

  @Override
  public String getSubmittedAtomicChangelistsText() {
    return SCMSubmittedChangelistText.PERFORCE.plural;
  }

  /**
   * Both getClientConfiguration overloads pass their arguments unchanged to P4System.
   */
  @Override
  public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
    return P4System.INSTANCE.getClientConfiguration(options, askUser, monitor);
  }

  @Override
  public IScmClientConfiguration getClientConfiguration(final File checkout, final IScmOptions options, final IAskUser askUser,
                                                        final IProgressMonitor monitor) throws ScmConfigurationException {
    return P4System.INSTANCE.getClientConfiguration(checkout, options, askUser, monitor);
  }

  /**
   * Keeps everything from the first '#' onward, or adds a '#' when there is none. Both
   * "//depot/a.c#3" and "3" give "#3".
   */
  @Override
  public String formatVersion(String versionNumber) {
    int hashPos = versionNumber.indexOf('#');
    if (hashPos < 0)
      return "#" + versionNumber;
    return versionNumber.substring(hashPos);
  }

  @Override
  public String formatChangelist(String changeId) {
    if (changeId.equals("-1"))
      return "@default";
    else
      return "@" + changeId;
  }

  /**
   * Uses the second parameter when it is non-blank, and otherwise falls back to the first.
   */
  @Override
  public String formatClientConfiguration(final IScmConnectionParameters params) {
    if (StringUtils.isNotBlank(params.getConfigB())) {
      return params.getConfigB();
    } else {
      return params.getConfigA();
    }
  }

  @Override
  public IScmConnectionParameterLabels getClientConfigurationLabels() {
    return CONFIGURATION_STRING_LABELS;
  }

  private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>("Depot path", "Revision");

  @Override
  public Tuple<String> getNamedVersionDescription() {
    return NAMED_VERSION_DESCRIPTION;
  }

  private static final IScmConnectionParameterLabels CONFIGURATION_STRING_LABELS =
      new ScmConnectionParameterLabels("P4PORT", "Server Address");

  private PerforceSystem() {
  }

  /**
   * A configured protects script takes precedence and runs with the P4 port, user, host and depot
   * path. Otherwise a client configuration is fetched using 20 of the 100 monitor units. A
   * PerforceClientConfiguration answers through its client, and any other configuration falls back
   * to the command-line protects command, splitting a sub-monitor evenly between option setup and
   * execution.
   */
  @Override
  public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host,
                                    IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException,
      ScmAccessControlException {
    LOG.debug("Checking Perforce Protections");
    monitor.beginTask("checking protections", 100);

    final IProtects protects;
    if (options.getP4ProtectsScript() != null) {
      PerforceCommandProtectsByScript cmd = new PerforceCommandProtectsByScript(options.getP4ProtectsScript()
          .getAbsolutePath(), options.getP4Port(), user, host, depotPath);
      CommandLine.executeCommandLine(cmd, monitor);
      protects = cmd;
    } else {
      final IScmClientConfiguration clientConfig = getClientConfiguration(options, askUser, new SubProgressMonitor(monitor, 20));
      if (clientConfig instanceof PerforceClientConfiguration) {
        protects = ((PerforceClientConfiguration)clientConfig).client.protects(user, host, depotPath, monitor);
      } else {
        final SubMonitor sub = SubMonitor.convert(monitor, "Executing protects command", 100);
        final CommandLineClientOptions clOptions = new CommandLineClientOptions(options, sub.newChild(50));
        final PerforceCommandProtects cmd = new PerforceCommandProtects(clOptions, user, host, depotPath);
        CommandLine.executeCommandLine(cmd, sub.newChild(50));
        protects = cmd;
      }
    }
    // Only READ permission is checked, and its absence is reported with user, path and host
    // address.
    if (!protects.hasAccessPermission(IProtects.AccessPermission.READ)) {
      throw new ScmAccessControlException("Perforce user '" + user + "' does not have 'read' permission on depot path '"
          + depotPath + "' from host '" + host.getHostAddress() + "'");
    }
    if (LOG.isDebugEnabled())
      LOG.debug("Perforce user '" + user + "' has 'read' permission on depot path '" + depotPath + "' from host '"
          + host.getHostAddress() + "'");
  }

  /**
   * Rejects a blank server address and any address that isLoopbackP4port treats as local. For
   * example, "localhost:1666" is rejected and "build:1666" is accepted.
   */
  @Override
  public boolean canMapToServer(final IScmConnectionParameters connectionParams) {
    final String serverAddress = connectionParams.getConfigB();
    if (StringUtils.isBlank(serverAddress))
      return false;
    if (isLoopbackP4port(serverAddress))
      return false;
    return true;
  }

  @Override
  public void initializeServer(final IScmServer server, final IScmConnectionParameters connectionParams) {
    final String serverAddress = connectionParams.getConfigB();

    // Pattern.quote makes the address match literally, so a '.' in it matches only a dot.
    server.setScmMatchingPatterns(new ScmMatchingPatterns(null, Pattern.compile(Pattern.quote(serverAddress)),
        null, null, null));
    server.setTitle(serverAddress);

    // The configuration is fetched, given the P4 port, and set back on the server.
    final ScmOptions options = server.getConfiguration();
    options.setP4Port(serverAddress);
    server.setConfiguration(options);
  }

  /**
   * Takes the text before the last colon as the host, or the whole value when it has no colon. For
   * example, "localhost:1666" gives "localhost" (local), and "::1:1666" gives "::1" (local).
   */
  static boolean isLoopbackP4port(final String p4port) {
    final String hostname = StringUtils.substringBeforeLast(p4port, ":");
    if ("localhost".equalsIgnoreCase(hostname)) return true;
    if ("127.0.0.1".equals(hostname)) return true;
    if ("0:0:0:0:0:0:0:1".equals(hostname)) return true;
    if ("::1".equals(hostname)) return true;

    // no hostname specified - like ":28272" or ":1666".
    if (StringUtils.isBlank(p4port)) return false;

    // A bare number such as "1666", or a colon and number such as ":1666", names only a port and
    // counts as local.
    if (NumberUtils.parseInteger(p4port, -1) != -1) return true;
    if (p4port.startsWith(":") && NumberUtils.parseInteger(p4port.substring(1), -1) != -1) return true;

    // Anything else, such as "ssl:build:1666" with host part "ssl:build", counts as remote.
    return false;
  }
  
  /**
   * Each call builds a new formatter, so callers do not share one SimpleDateFormat. Times are read
   * and written in UTC.
   */
  public static DateFormat getJobDateFormat() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    dateFormat.setTimeZone(UtcDateUtils.UTC_TIMEZONE);
    return dateFormat;
  }

  public static final PerforceSystem INSTANCE = new PerforceSystem();
}
