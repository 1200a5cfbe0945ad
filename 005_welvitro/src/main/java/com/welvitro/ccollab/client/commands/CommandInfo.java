/*
 * Runs the "info" command, which checks the connection to the server and the SCM setup and logs
 * what it finds. A connection failure is logged and does not stop the SCM check. When the 'scm'
 * option is set, its token is looked up and that system is required. Otherwise every known SCM is
 * tried for auto-detection. Whichever SCM client results has its user name and configuration
 * printed.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Command for checking connectivity to the server and configured SCM system
 */
public class CommandInfo extends Command {
  /**
   * Passes a null collection where other commands pass an empty set.
   */
  public static final ICommandDescriptor DESCRIPTOR =
      new SimpleCommandDescriptor(CommandInfo.class,
          "info",
          "Validates server connection and SCM configuration",
          "Uses the configured global options to validate the connection to the " + Product
              .current.getProductName() + " Server.\n" + "\n"
              + "Also validates the SCM configuration.  If the 'scm' global option is not set, tries to automatically "
              + "detect the SCM configuration for the current working directory.", (Collection) null);

  /**
   * Always reports the command as non-interactive, whatever the global setting.
   */
  @Override
  protected Boolean getNonInteractiveOverride() {
    return true;
  }

  @Override
  public void execute(CollabClientConnection client,
      IProgressMonitor monitor) throws CollabClientException {
    // 100 ticks go to the connection test and 25 to the SCM step in either branch; the rest is
    // closed by done().
    monitor.beginTask("Loading configuration and testing connectivity", 200);

    ICollabClientInterface clientInterface = client.getClientInterface();

    // test connectivity

    try {
      // A connection failure is only reported, so SCM details are shown even when the server
      // cannot be reached.
      client.getEngine(new SubProgressMonitor(monitor, 100));
    } catch (CollabClientException e) {
      client.logProgress("warning: no connection to collaborator server: " + e.getMessage());
      log.debug("no connection to collaborator server: ", e);
    }

    // deal with SCM configuration

    IScmClientConfiguration scmClient = null;

    String configuredScm = client.getOptions().getScm();
    if (!StringUtils.isBlank(configuredScm)) {
      client.logProgress("SCM system is configured to '" + configuredScm + "'");
      try {
        // An unrecognised token gives null, which leaves scmClient null and leads to the
        // "incorrectly configured" warning below.
        IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(configuredScm);
        if (scmSystem != null) {
          clientInterface.logInfo("    SCM Type: " + scmSystem.getName());
          scmClient = client.requireScm(scmSystem);
        }
      } catch (ScmConfigurationException e) {
        clientInterface.logInfo("warning: SCM error: " + e.getMessage());
        scmClient = null;
      }

      if (scmClient == null) {
        clientInterface.logInfo("warning: SCM system is incorrectly configured");
      }
      // Accounts for the same 25 ticks the auto-detect branch hands to its sub-monitor.
      monitor.worked(25);
    } else {
      client.logProgress("SCM system is configured to Auto-detect");
      try {
        // try to detect SCM system
        scmClient = client.requireScm(null, new SubProgressMonitor(monitor, 25), ScmUtils.SCMS);
      } catch (CollabClientException e) {
        scmClient = null;
      }
      if (scmClient == null) {
        client.logProgress("No SCM system detected");
      }
    }

    // display SCM information

    if (scmClient != null) {
      clientInterface.logInfo("SCM Username: " + scmClient.getUserName());
      clientInterface.logInfo("  SCM Config: " + scmClient.getDisplayableConfiguration());
    }

    monitor.done();
  }

  private static final Log log = LogFactory.getLog(CommandInfo.class);
}
