/*
 * Represents one revision of a Perforce depot file as a depot path plus a version, written
 * "path#version", with optional commit info and a pending flag that marks a local version. Static
 * factories build versions from "path#rev" strings, from a path head or from filelog records,
 * mapping Perforce change types onto commit states. Content and history are fetched through the
 * configuration's IPerforceClient, using print for content and filelog for history. Clients with a
 * change-content trigger, or that ignore integration history, take special paths. Equality and
 * hashing use only the fully qualified string.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmNoSuchResourceException;
import com.welvitro.scm.impl.common.AbstractScmVersion;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class PerforceVersion extends AbstractScmVersion {
    /**
     * May be null; null info with version "0" marks a local add, and getContent needs it to
     * address content by change number.
     */
    private final IScmCommitInfo info;
    private final boolean pending;

    static PerforceVersion getFullVersionFromVersionString(PerforceClientConfiguration clientConfig, String fullRevision, IProgressMonitor monitor)
            throws ScmCommunicationException {
        // Asks filelog for at most one entry for the given revision and builds a version with
        // commit info from it; returns null when the log is empty.
        IFileLog fileLog = SmartBearUtils.getFirstObject(clientConfig.client.filelog(fullRevision, 1, monitor));
        if (fileLog == null) {
            return null;
        }
        return PerforceVersion.getRevision(clientConfig, fileLog);
    }

    static PerforceVersion getVersionFromVersionString(PerforceClientConfiguration clientConfig, String fullRevision, IScmCommitInfo info) {
        String revisionPath;
        int revisionNumber;
        // Example: "//depot/a.c#3" splits into "//depot/a.c" and 3; with no '#', the version
        // becomes "-1".
        int hashPos = fullRevision.indexOf('#');
        if (hashPos < 0) {
            revisionPath = fullRevision;
            revisionNumber = -1;
        } else {
            revisionPath = fullRevision.substring(0, hashPos);
            // The text after '#' is parsed by NumberUtils.parseInteger with 0 as its second
            // argument.
            revisionNumber = NumberUtils.parseInteger(fullRevision.substring(hashPos + 1), 0);
        }
        return new PerforceVersion(clientConfig, revisionPath, String.valueOf(revisionNumber), info, false);
    }

    public static PerforceVersion getVersionFromVersionStringAndState(PerforceClientConfiguration clientConfig, String fullRevision, IScmCommitInfo.State state) {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setState(state);
        return getVersionFromVersionString(clientConfig, fullRevision, info);
    }

    static PerforceVersion getVersionFromPathHead(PerforceClientConfiguration clientConfig, String depotPath) {
        // An empty version makes the fully qualified form "path#" with no revision.
        return new PerforceVersion(clientConfig, depotPath, "", null, false);
    }

    /**
     * Create a new Perforce version object
     *
     * @param clientConfig the SCM client configuration to check out files with
     * @param depotPath the Perforce depot path
     * @param version the Perforce file version
     * @param info optional version information
     */
    public PerforceVersion(PerforceClientConfiguration clientConfig, String depotPath, String version, IScmCommitInfo info, boolean isPending) {
        super(clientConfig, depotPath, version);
        this.info = info;
        this.pending = isPending;
    }

    /**
     * Create a new Perforce version object
     *
     * @param clientConfig the SCM client configuration to check out files with
     * @param depotPath the Perforce depot path
     * @param version the Perforce file version
     * @param info optional version information
     */
    public PerforceVersion(PerforceClientConfiguration clientConfig, String depotPath, int version, IScmCommitInfo info, boolean isPending) {
        this(clientConfig, depotPath, String.valueOf(version), info, isPending);
    }

    public PerforceClientConfiguration getClientConfig() {
        return (PerforceClientConfiguration) super.getClientConfiguration();
    }

    @Override
    public boolean isLocalVersion() {
        return pending;
    }

    @Override
    public String getFullyQualifiedVersion() {
        return getDepotPath() + "#" + getVersion();
    }

    @Override
    public File getLocalPath() {
        return null;
    }

    /**
     * Does this version represent the add of a new file from an integration
     * @return true if this is an integration
     */
    public boolean isBranchAdd() {
        // True only for revision 1 whose info state is BRANCHING, the state getStateFromPerforce
        // gives "branch" and "move/add".
        return info != null && info.getState() == IScmCommitInfo.State.BRANCHING && "1".equals(getVersion());
    }

    /**
     * Does this version represent a newly added file
     * @return true if this is an add
     */
    private boolean isLocalAdd() {
        // getHistory uses this to look for a resolve record that shows where the added file came
        // from.
        return info == null && "0".equals(getVersion());
    }

    @Override
    protected IScmCommitInfo loadVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        // Returns the info given at construction without a server call, so it may be null.
        return info;
    }

    @Override
    public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        IPerforceClient client = getClientConfig().client;
        String revisionPath;
        // With a change-content trigger, content is addressed by change number as "path@=change",
        // when info is available. Otherwise it is addressed by "path#version".
        if (client.isChangeContentTrigger() && info != null) {
            revisionPath = getDepotPath() + "@=" + info.getAtomicTransactionId();
        } else {
            revisionPath = getFullyQualifiedVersion();
        }
        return client.print(revisionPath, maxContentSize, monitor);
    }


    @Override
    public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Loading revision history", 100);

        // With a change-content trigger, history is this version plus the head revision, or this
        // version alone if the path has no head; numVersions is not used.
        if (this.getClientConfig().client.isChangeContentTrigger()) {
            IScmVersion pred = null;
            try {
                pred = this.getClientConfig().getVersion(Tuple.of(getDepotPath(), "head"), new NullProgressMonitor());
                return Arrays.asList(this, pred);
            } catch (ScmNoSuchResourceException e) {
                return Collections.singletonList((IScmVersion) this);
            }
        }

        if (this.getClientConfig().client.ignoreIntegrationHistory()) {
            // Needs a numeric version; older revisions are then fetched one by one with filelog,
            // counting down from the current number.
            int version = Integer.parseInt(getVersion());

            List<IScmVersion> history = new ArrayList<IScmVersion>();
            // A submitted version lists itself first and counts toward numVersions, while a
            // pending one starts fetching from its own number. Example: version 5 and numVersions
            // 3 give this, #4 and #3 when not pending, and #5, #4 and #3 when pending.
            if (!pending) {
                history.add(this);
                --version;
                --numVersions;
            }
            // Clamped to zero and to the revisions below the current number, so revision 0 and
            // lower are never requested.
            int versionsToGet = Math.max(0, Math.min(numVersions, version));
            IProgressMonitor loopMon = new SubProgressMonitor(monitor, 100);
            loopMon.beginTask("Fetching Older Versions", versionsToGet);
            while (versionsToGet-- > 0) {
                history.add(getFullVersionFromVersionString(this.getClientConfig(), getDepotPath() + '#' + (version--), new SubProgressMonitor(loopMon, 1)));
            }
            loopMon.done();
            monitor.done();
            return history;
        } else {
            PerforceVersion queryVersion;

            // Progress for this branch totals 100: 40 for the where and resolved lookups, or
            // worked directly when they are skipped, and 60 for filelog.
            if (isLocalAdd()) {
                IWhere where = this.getClientConfig().client.where(getDepotPath(), new SubProgressMonitor(monitor, 20));
                File localPath = new File(where.getMachinePath());
                if (localPath.exists()) {
                    // For a local add that came from a resolve, history is taken from the source
                    // file at its end revision, so the add shows the source's past.
                    IResolved result = SmartBearUtils.getFirstObject(this.getClientConfig().client.resolved(where.getClientPath(), new SubProgressMonitor(monitor, 20)));
                    if (result != null) {
                        int rev = result.getEndFromRev();
                        queryVersion = new PerforceVersion(this.getClientConfig(), result.getFromFile(), rev, null, false);
                    } else {
                        queryVersion = this;
                    }
                } else {
                    queryVersion = this;
                    // Keeps the 40-unit share complete when resolved is not queried.
                    monitor.worked(20);
                }
            } else {
                queryVersion = this;
                monitor.worked(40);
            }
            // Each filelog entry becomes a version with commit info through getRevision.
            List<IFileLog> history = queryVersion.getClientConfig().client.filelog(queryVersion.getFullyQualifiedVersion(), numVersions, new SubProgressMonitor(monitor, 60));
            List<IScmVersion> revisions = new ArrayList<IScmVersion>(history.size());
            for (IFileLog fileLog : history) {
                revisions.add(PerforceVersion.getRevision(this.getClientConfig(), fileLog));
            }

            monitor.done();
            return revisions;
        }
    }

    @Override
    public String toString() {
        return getFullyQualifiedVersion();
    }

    @Override
    public boolean equals(Object x) {
        // Two versions are equal when their "path#version" strings match, whatever their info or
        // pending flag.
        return x instanceof PerforceVersion && getFullyQualifiedVersion().equals(((PerforceVersion) x).getFullyQualifiedVersion());
    }

    @Override
    public int hashCode() {
        return getFullyQualifiedVersion().hashCode();
    }

    /**
     * Copies the change id, date, author, description and mapped change type from the filelog
     * record into new commit info; the result is never pending.
     */
    public static PerforceVersion getRevision(PerforceClientConfiguration clientConfig, IFileLog fileLog) {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setAtomicTransactionId(fileLog.getChangeId());
        info.setDate(fileLog.getDate());
        info.setAuthor(fileLog.getAuthor());
        info.setState(PerforceVersion.getStateFromPerforce(fileLog.getChangeType()));
        info.setComment(fileLog.getDescription());
        return new PerforceVersion(clientConfig, fileLog.getRootDepotPath(), fileLog.getFileVersion(), info, false);
    }

    /**
     * Blank and unlisted types give UNKNOWN; "move/delete" counts as DELETING and "move/add" as
     * BRANCHING.
     */
    public static IScmCommitInfo.State getStateFromPerforce(String state) {
        if (StringUtils.isBlank(state)) {
            return IScmCommitInfo.State.UNKNOWN;
        } else if (state.equals("edit")) {
            return IScmCommitInfo.State.CONTROLLED;
        } else if (state.equals("add")) {
            return IScmCommitInfo.State.ADDING;
        } else if (state.equals("delete") || state.equals("move/delete")) {
            return IScmCommitInfo.State.DELETING;
        } else if (state.equals("branch") || state.equals("move/add")) {
            return IScmCommitInfo.State.BRANCHING;
        } else if (state.equals("integrate")) {
            return IScmCommitInfo.State.INTEGRATING;
        } else {
            return IScmCommitInfo.State.UNKNOWN;
        }
    }
}
