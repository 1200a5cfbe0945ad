/*
 * Prints the client version and host GUID, tries to log in with the configured options, then
 * checks the SCM setup, reporting every result as a progress sub-task. Login goes through the JSON
 * or the legacy API as the options select. The SCM check either uses the SCM named in the options
 * or tries to auto-detect one. A login failure of type CollabClientRuntimeException and any
 * ScmConfigurationException are reported as warnings instead of ending the command. The monitor is
 * started with 125 units, and the SCM step takes 25 of them.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.user.UserInfo;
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

public class CommandInfo extends Command implements ICliCommand {

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
            CommandInfo.class, "info",
            "Validates server connection and SCM configuration",
            "Uses the configured global options to validate the connection to the " +
                    Product.current.getProductName() +
			        " Server.\n" +
                    "\n" +
                    "Also validates the SCM configuration.  If the 'scm' " +
			        "global option is not set, tries to automatically " +
			        "detect the SCM configuration for the current working directory.",
            (Collection) null);

    @Override
    public boolean overrideNonInteractive() {
        return true;
    }
	
    @Override
    public boolean needsLogin() {
        // Login is done inside execute, so that a failed connection can be reported as a warning
        // and the SCM check still runs.
        return false;
    }

    @Override
    public boolean overrideQuiet() {
        return false;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // One path serves both modes; isUseJsonApi below picks the login API.
        execute(monitor);
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException {
        monitor.beginTask("Loading configuration and testing connectivity", 125);
        monitor.subTask("Version " + Product.current.getProductVersion());
        monitor.subTask("Host GUID " + ConfigUtils.getClientGuid());

        monitor.subTask("Connecting to " + Product.current.getProductName() + " Server "
                + getGlobalOptions().getUrl());
        // Only CollabClientRuntimeException is turned into a warning; any other exception leaves
        // the command.
        try {
            if (getGlobalOptions().isUseJsonApi()) {
                UserInfo userInfo = LoginUtils.jsonLogin(getGlobalOptions(), getClient());
                monitor.subTask("Connected as: " + userInfo.getFullName()
                        + " (" + userInfo.getLogin() + ")");
            } else {
                final User user = LoginUtils.login(getGlobalOptions(), getClient());
                monitor.subTask("Connected as: " + user.getDisplayName()
                        + " (" + user.getLogin() + ")");
            }
        } catch(CollabClientRuntimeException e) {
            String warning = "No connection to "
                    + Product.current.getProductName()
                    + " server: " + e.getMessage();
            monitor.subTask("warning: " + warning);
            log.debug(warning);
        }

        IScmClientConfiguration scmClient = null;
        final String configuredScm = getScmOptions().getScm();
        // isBlank treats null, "" and whitespace alike, so each of these selects auto-detect.
        if (!StringUtils.isBlank(configuredScm)) {
            monitor.subTask("SCM system is configured to '" + configuredScm
			        + "'");
            try {
                final IScmSystem scmSystem = ScmUtils
                        .getScmSystemFromToken(configuredScm);
                // When the token matches no known system, the 25 units are marked as worked
                // directly, and the null scmClient then triggers the warning below.
                if (scmSystem != null) {
                    monitor.subTask("    SCM Type: " + scmSystem.getName());
                    scmClient = requireScm(scmSystem, new SubProgressMonitor(monitor, 25));
                } else {
                    monitor.worked(25);
                }
            } catch (ScmConfigurationException e) {
                monitor.subTask("warning: SCM error: " + e.getMessage());
                // Cleared so that the username and configuration lines at the end are skipped.
                scmClient = null;
            }
            if (scmClient == null) {
                monitor.subTask("warning: SCM system is incorrectly configured");
            }
        } else {
            monitor.subTask("SCM system is configured to Auto-detect");
            try {
                // With no system named, requireScm is given ScmUtils.SCMS; a null result means no
                // system was detected.
                scmClient = requireScm(null, new SubProgressMonitor(monitor, 25), ScmUtils.SCMS);
                if (scmClient == null) {
                    monitor.subTask("No SCM system detected");
                }
            } catch (ScmConfigurationException e) {
                // In auto-detect mode the exception message is shown as is, without the "warning:"
                // prefix that the configured branch adds.
                monitor.subTask(e.getMessage());
                scmClient = null;
            }
        }
        // Reached with a non-null value only when a configuration was obtained without an
        // exception.
        if (scmClient != null) {
            monitor.subTask("SCM Username: " + scmClient.getUserName());
            monitor.subTask("  SCM Config: " + scmClient.getDisplayableConfiguration());
        }
        monitor.done();
    }

    /**
     * Used only to record the connection warning at debug level.
     */
    private static final Log log = LogFactory.getLog(CommandInfo.class);
}
