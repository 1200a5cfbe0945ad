/*
 * Builds a non-atomic change from path and version-name specs that a subclass supplies through
 * loadChanges. The first call to getLocalCheckouts or getVersions loads the specs once, resolves
 * each through the client configuration and fills two lists: local checkouts and stored versions,
 * each wrapped with its predecessor. The wrappers make getBaseVersion and getHistory return that
 * predecessor, so ScmChangeset pairs each entry with it rather than with the SCM's own history.
 * They also report a controlled file with no predecessor as ADDING.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.common.ScmCommitInfoWrapper;
import com.welvitro.scm.impl.common.ScmLocalCheckoutWrapper;
import com.welvitro.scm.impl.common.ScmVersionWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class ScmMultiVersionChange {
    /**
     * Triggers the one-time load; the returned read-only view reflects the live list.
     */
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        addChanges(monitor);
        return Collections.unmodifiableList(checkouts);
    }

    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        addChanges(monitor);
        return Collections.unmodifiableList(versions);
    }

    /**
     * Fixed at false and final, so no subclass can report itself as atomic.
     */
    public final boolean isAtomic() {
        return false;
    }

    public abstract IScmClientConfiguration getClientConfiguration();

    /**
     * Runs once per successful load; if it or the lookups throw, loaded stays false and the next
     * getter call starts over.
     */
    protected abstract List<ScmMultiVersionChangeSpec> loadChanges(IProgressMonitor monitor) throws ScmCommunicationException;

    /// Internals

    private void addChanges(IProgressMonitor monitor) throws ScmCommunicationException {
        if (!loaded) {
            monitor.beginTask("Loading changes", 2);
            List<ScmMultiVersionChangeSpec> changes = loadChanges(new SubProgressMonitor(monitor, 1));
            // Clearing first discards entries left by an earlier attempt that threw part-way,
            // since loaded is set only after success.
            checkouts.clear();
            versions.clear();
            addChanges(changes, new SubProgressMonitor(monitor, 1));
            loaded = true;
            monitor.done();
        }
    }

    /**
     * Each spec gets two units: one for the predecessor lookup and one for the latest version or
     * checkout. A lookup returning null fails Validate with IllegalArgumentException naming the
     * SCM system.
     */
    private void addChanges(List<ScmMultiVersionChangeSpec> changes, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Querying versions", changes.size() * 2);

        for (ScmMultiVersionChangeSpec change : changes) {
            IScmVersion predecessor;
            if (change.hasPredecessor()) {
                predecessor = getClientConfiguration().getVersion(
                        new Tuple<String>(change.path, change.predecessorVersion),
                        new SubProgressMonitor(monitor, 1));
                Validate.isTrue(predecessor != null, "getVersions() not supported by " + getClientConfiguration().getScmSystem().getName());

            } else {
                predecessor = null;
                monitor.worked(1);
            }

            // A "local" latest version means the working file at change.path; its checkout is
            // stored with the predecessor, possibly null, as base.
            if (ScmChangeset.LOCAL_REVISION_SPECIFIER.equalsIgnoreCase(change.latestVersion)) {
                IScmLocalCheckout checkout = getClientConfiguration().getLocalCheckout(new File(change.path), new SubProgressMonitor(monitor, 1));

                checkouts.add(new ScmLocalCheckoutWithBase(checkout, predecessor));

            } else {
                IScmVersion latest;
                // Example: spec ("a.c", "7", "7") is unchanged, so predecessor version 7 is stored
                // as its own base, the second lookup is skipped and worked(1) keeps the count.
                if (change.isUnchanged()) {
                    // If it's unchanged, then we don't care about what changed in it.
                    latest = predecessor;
                    monitor.worked(1);
                } else {
                    latest = getClientConfiguration().getVersion(
                            new Tuple<String>(change.path, change.latestVersion),
                            new SubProgressMonitor(monitor, 1));
                    Validate.isTrue(latest != null, "getVersions() not supported by " + getClientConfiguration().getScmSystem().getName());
                }
                versions.add(new ScmVersionWithBase(latest, predecessor));
            }
        }

        monitor.done();
    }

    /// Inner classes

    public static class ScmLocalCheckoutWithBase extends ScmLocalCheckoutWrapper {
        /**
         * Wraps a checkout so its base is the given predecessor instead of what the SCM reports;
         * base may be null.
         */
        public ScmLocalCheckoutWithBase(IScmLocalCheckout checkout, IScmVersion base) {
            super(checkout);
            this.base = base;
        }

        @Override
        public IScmVersion getBaseVersion(IProgressMonitor monitor) {
            return base;
        }

        @Override
        public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
            IScmCommitInfo.State state = super.getState(monitor);
            // A controlled file with no base is reported as ADDING, the same rule
            // ScmVersionWithBase applies to its commit info.
            if (state == IScmCommitInfo.State.CONTROLLED && base == null) {
                return IScmCommitInfo.State.ADDING;
            } else {
                return state;
            }
        }

        /**
         * Because this is always true, ScmChangeset.addLocalCheckout never turns these checkouts
         * into committed versions.
         */
        @Override
        public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
            // For our purposes, even if the working file matched the base, it's still considered changed because
            // it's part of a changeset
            return true;
        }

        @Override
        public String toString() {
            return String.format("Local checkout %s with base %s", delegate, base == null ? "[none]" : base);
        }

        private final IScmVersion base;
    }

    public static class ScmVersionWithBase extends ScmVersionWrapper {
        /**
         * Wraps a stored version so that its history is fixed to itself and the given base.
         */
        public ScmVersionWithBase(IScmVersion version, IScmVersion base) {
            super(version);
            this.base = base;
        }

        /**
         * numVersions is ignored: the result is [this] or [this, base], which
         * ScmChangeset.addVersionWithPrevious reads as the pair (base, this).
         */
        @Override
        public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
            ArrayList<IScmVersion> history = new ArrayList<IScmVersion>(2);
            history.add(this);

            if (base != null) {
                history.add(base);
            }

            return history;
        }

        @Override
        public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
            // Only the state is overridden; all other commit info comes from the wrapped version,
            // and base here is the enclosing object's field.
            return new ScmCommitInfoWrapper(super.getCommitInfo(monitor)) {
                @Override
                public IScmCommitInfo.State getState() {
                    if (super.getState() == IScmCommitInfo.State.CONTROLLED && base == null) {
                        // If we don't have a base version, we must have been added.  Note: this means that it won't be
                        // correctly identified if it had previously been deleted.
                        return IScmCommitInfo.State.ADDING;
                    } else {
                        return super.getState();
                    }
                }
            };
        }

        @Override
        public String toString() {
            return String.format("Version %s with base %s", inner, base == null ? "[none]" : base);
        }

        private final IScmVersion base;
    }

    public static class ScmMultiVersionChangeSpec {
        /**
         * Fields are assigned before validation; Validate throws IllegalArgumentException for a
         * blank path or latestVersion, while predecessorVersion may be blank or null.
         */
        public ScmMultiVersionChangeSpec(String path, String latestVersion, String predecessorVersion) {
            this.path = path;
            this.latestVersion = latestVersion;
            this.predecessorVersion = predecessorVersion;

            Validate.isTrue(StringUtils.isNotBlank(path) && StringUtils.isNotBlank(latestVersion));
        }

        /**
         * Compares case-sensitively and needs a non-blank predecessor, so ("a.c", "7", null) is
         * not unchanged.
         */
        public boolean isUnchanged() {
            return hasPredecessor() && StringUtils.equals(predecessorVersion, latestVersion);
        }

        public boolean hasPredecessor() {
            return StringUtils.isNotBlank(predecessorVersion);
        }

        public final String path;
        public final String latestVersion;
        public final String predecessorVersion;
    }

    private final List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
    private final List<IScmVersion> versions = new ArrayList<IScmVersion>();
    /**
     * Set only after a complete load and never reset, so later calls return the cached lists.
     */
    private boolean loaded = false;
}
