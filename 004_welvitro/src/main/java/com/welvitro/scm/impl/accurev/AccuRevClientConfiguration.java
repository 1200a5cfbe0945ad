/*
 * Connects to an AccuRev server by running the info command in the workspace directory and keeping
 * the reported principal, depot, server name and workspace top. It fails when the user is not
 * logged in or no depot is known. When no workspace top is reported, it lists the user's
 * workspaces and adopts the first one local to this host and depot. The resulting `top` anchors
 * every mapping between local and depot paths, and the local-file queries refuse to run without
 * it. Transactions are loaded one at a time through the history command, either by id or for every
 * transaction pending promotion in a stream.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.cmd.impl.AutoDebugCommandRunner;
import com.welvitro.scm.cmd.impl.CommandRunner;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class AccuRevClientConfiguration implements IScmClientConfiguration {
    private static final Log LOG = LogFactory.getLog(AccuRevClientConfiguration.class);
    /**
     * Every AccuRev command goes through this runner, which executes in `workspaceFile` and is
     * wrapped for automatic debug output.
     */
    final ScmCmdRunner cmdRunner;

    private final Map<String, String> connInfo;
    private final String principal;
    private final String depot;
    private final String serverName;
    protected final File accurevExe;

    final AncAlgorithm ancAlgorithm;

    public AccuRevClientConfiguration(final IScmOptions options, File workspaceFile, final IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException {
        // Progress is 100 units: 50 after the info command, and 50 more either after the workspace
        // search or immediately when a workspace is already known.
        monitor.beginTask("Connecting to AccuRev server", 100);
        cmdRunner = new ScmCmdRunner(new AutoDebugCommandRunner(new CommandRunner(workspaceFile)));
        accurevExe = options.getAccurevExe();

        connInfo = cmdRunner.run(new AccuRevCommandInfo(accurevExe, workspaceFile));
        monitor.worked(50);
        principal = connInfo.get("principal");
        // A non-empty configured depot overrides the depot reported by the info command; an empty
        // or null option falls back to the reported one.
        depot = StringUtils.defaultIfEmpty(options.getAccurevDepot(), connInfo.get("depot"));
        serverName = connInfo.get("server name");
        // `top` is not final because the workspace search below may replace it.
        top = connInfo.get("top");
        ancAlgorithm = AncAlgorithm.fromString(options.getAccurevAncAlgorithm(), null);

        // The checks run in order: login, then depot, then workspace. Only the last case tries to
        // recover instead of throwing.
        if (AccuRevCommandInfo.isUserNotLoggedIn(principal)) {
            throw new ScmCommunicationException("You are not logged into the AccuRev server.  Log in using one of the AccuRev client tools.");
        } else if (StringUtils.isBlank(depot)) {
            throw new ScmConfigurationException("You are not in a directory associated with a workspace, and an AccuRev depot name is not configured.");
        } else if (StringUtils.isBlank(top)) {
            // Not inside a workspace: look for one of the user's workspaces on this host in the depot.
            String hostname = SmartBearUtils.getLocalHostName();
            ScmUtils.getLog().debug("No workspace; trying to find one for [" + principal + "] on depot [" + depot + "] on [" + hostname + "]");
            List<AccuRevWorkspace> workspaces = cmdRunner.run(new AccuRevCommandShowWspaces(this));
            monitor.worked(50);
            // The first matching workspace wins. If none match, `top` stays blank, and
            // `getLocalCheckout` and `getModifiedFiles` later throw through
            // `assertInWorkingDirectory`.
            for (AccuRevWorkspace workspace : workspaces) {
                ScmUtils.getLog().debug("Checking workspace: " + workspace);
                if (workspace.isLocalWorkspace(hostname, depot)) {
                    top = workspace.localCheckoutDir;
                    ScmUtils.getLog().debug("Workspace matched: " + workspace);
                    ScmUtils.getLog().debug("Top directory selected: " + top);
                    break;
                }
            }
        } else {
            monitor.worked(50);
        }
        monitor.done();
    }

    public String getDisplayableConfiguration() {
        return "server=" + serverName + "; depot=" + depot + "; wkspc=" + StringUtils.defaultString(top, "<none>");
    }

    public String getDepotName() {
        return depot;
    }

    public IScmConnectionParameters getServerConfiguration(final IScmLocalCheckout localPath, final IScmVersion revision, final IScmChangelist changelist) throws ScmConfigurationException, ScmCommunicationException {
        return new ScmConnectionParameters(serverName, depot);
    }

    public void logStatus(final IProgressMonitor monitor) throws ScmCommunicationException {
        LOG.debug("Connection Information:");
        // Logs each key reported by the info command, then runs `show` for each server object
        // category; only the debug output of these calls is used.
        for (Map.Entry<String, String> pair : connInfo.entrySet()) {
            LOG.debug("\t" + pair.getKey() + "=" + pair.getValue());
        }
        cmdRunner.run(new AccuRevCommandShow(this, "depots"));
        cmdRunner.run(new AccuRevCommandShow(this, "locks"));
        cmdRunner.run(new AccuRevCommandShow(this, "sessions"));
        cmdRunner.run(new AccuRevCommandShow(this, "slices"));
        cmdRunner.run(new AccuRevCommandShow(this, "streams"));
        cmdRunner.run(new AccuRevCommandShow(this, "triggers"));
        cmdRunner.run(new AccuRevCommandShow(this, "wspaces"));
    }

    public String getUserName() {
        return principal;
    }

    public File getWorkspaceTopDirectory() {
        // Returns null when no workspace was found, so callers must handle that case.
        return top == null ? null : new File(top);
    }

    private String top;

    public IScmLocalCheckout getLocalCheckout(final File path, final IProgressMonitor monitor) throws ScmCommunicationException {
        assertInWorkingDirectory();
        // Stats only the given path; when AccuRev reports several elements, only the first is
        // used, and an empty result yields null.
        List<AccuRevElementInfo> elements = cmdRunner.run(new AccuRevCommandStat(this, new String[]{path.getPath()}, false, false));
        if (elements.isEmpty()) {
            return null;
        }
        // Local checkouts are compared against the element's predecessor rather than the
        // configured `ancAlgorithm`.
        return new AccuRevLocalCheckout(new AccuRevVersion(this, null, elements.get(0), AncAlgorithm.PREDECESSOR), path);
    }

    public IScmVersion getVersion(Tuple<String> versionIdentifiers, final IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public List<IScmLocalCheckout> getModifiedFiles(final File directory, final IProgressMonitor monitor) throws ScmCommunicationException {
        String message = "Locating locally-changed files";
        ScmUtils.getLog().info(message);
        assertInWorkingDirectory();
        // Unlike `getLocalCheckout`, both stat flags are set here. Each returned element's depot
        // path is mapped back to a local file under `top`.
        List<AccuRevElementInfo> elements = cmdRunner.run(new AccuRevCommandStat(this, new String[]{directory.getPath()}, true, true));
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>(elements.size());
        for (AccuRevElementInfo element : elements) {
            result.add(new AccuRevLocalCheckout(new AccuRevVersion(this, null, element, AncAlgorithm.PREDECESSOR),
                    new File(getLocalFileFromDepotPath(element.getDepotPath()))));
        }
        return result;
    }

    public IScmChangelist[] getLocalChangelists(final IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public AccuRevAtomicChange getChangelist(final String id, final IProgressMonitor monitor) throws ScmCommunicationException {
        String message = "Loading transaction " + id;
        monitor.beginTask(message, 100);
        ScmUtils.getLog().info(message);
        // An unparsable id becomes 0 through `parseInteger`'s default. The history query is
        // limited to one entry, so at most the first transaction is wrapped.
        List<AccuRevTransactionInfo> transactions = cmdRunner.run(new AccuRevCommandHist(this, null, AccuRevTimeSpec.createFromTransactionId(NumberUtils.parseInteger(id, 0)), 1));
        monitor.worked(100);
        if (transactions.isEmpty()) {
            return null;
        }
        monitor.done();
        return new AccuRevAtomicChange(this, transactions.get(0));

    }

    // Loads every transaction pending promotion in the stream, compared against its basis version.
    public List<IScmChangelist> getTransactionsPendingPromotion(String streamName, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Loading AccuRev transactions", 100);
        List<Integer> transactionIds = cmdRunner.run(new AccuRevCommandTransList(this, streamName));
        monitor.worked(10);
        List<IScmChangelist> changes = new ArrayList<IScmChangelist>(transactionIds.size());
        IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 90);
        // Each transaction gets 100 units of this sub-monitor, which itself covers 90 of the outer
        // 100 units; the id listing accounts for the first 10.
        loopMonitor.beginTask("Loading transactions", transactionIds.size() * 100);
        for (int transId : transactionIds) {
            AccuRevAtomicChange change = getChangelist(String.valueOf(transId), new SubProgressMonitor(loopMonitor, 100));
            // Ids whose history lookup returns nothing are skipped, so the result can be shorter
            // than the id list.
            if (change != null) {
                // Pending-promotion changes are compared with the stream's basis version instead
                // of the default previous occupant.
                change.defaultAncAlgorithm = AncAlgorithm.BASIS_VERSION;
                changes.add(change);
            }
        }
        loopMonitor.done();
        monitor.done();
        return changes;
    }

    public IScmSystem getScmSystem() {
        return AccuRevSystem.INSTANCE;
    }

    public String getDepotPathFromLocalFile(String localPath) {
        // The mapping is relative to `top`, so results depend on which workspace the constructor
        // found.
        return AccuRevUtils.getDepotPathFromLocalFile(top, localPath);
    }

    public String getLocalFileFromDepotPath(String depotPath) {

        return AccuRevUtils.getLocalFileFromDepotPath(top, depotPath);
    }

    private void assertInWorkingDirectory() throws ScmCommunicationException {
        // A blank `top` means neither the info command nor the workspace search supplied a
        // workspace.
        if (StringUtils.isBlank(top)) {
            throw new ScmCommunicationException("You are not in a directory associated with a workspace.");
        }
    }

}
