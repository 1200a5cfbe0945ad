/*
 * Adapts one RTC change set to the IScmChangelist interface, so that Collaborator upload code can
 * read its author, comment, date and file versions. Commit info is built on first request from the
 * change set and its contributor. File versions are loaded once: file changes are kept and their
 * before and after states are turned into paths by a PathResolver for the change set's workspace
 * and component. RtcVersionFactory then builds the versions from each change. Both caches are
 * plain fields with no synchronization.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.rtc.RtcVersionFactory;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wrapper for {@link IChangeSet} that implements relevant bits of
 * {@link IScmChangelist}.
 */
public class RtcChangeSet implements IScmChangelist {
    /**
     * Supplies the SCM service used for path resolution, and is the configuration handed back by
     * getClientConfiguration.
     */
    private RtcConfig config;
    private IChangeSet changeSet = null;
    private IContributor contributor;
    /**
     * Passed to PathResolver; if it is null, paths fall back to placeholders built from item ids.
     */
    private IWorkspaceHandle workspaceHandle = null;
    private IComponent component = null;

    // lazily loaded information (not thread-safe)
    private ScmCommitInfoSimple commitInfo;
    private List<IScmVersion> versions;

    /**
     * Returns the wrapped change set itself as its handle.
     */
    public IChangeSetHandle getChangeSetHandle() {
        return changeSet;
    }

    public IWorkspaceHandle getWorkspaceHandle() {
        return workspaceHandle;
    }

    public RtcChangeSet(RtcConfig config, IChangeSet changeSetHandle, IComponent component, IWorkspaceHandle workspaceHandle, IContributor contributor) {
        this.config = config;
        this.changeSet = changeSetHandle;
        this.component = component;
        this.contributor = contributor;
        this.workspaceHandle = workspaceHandle;
    }

    public void loadVersions() throws TeamRepositoryException, IOException, ScmCommunicationException {
        // Once loaded, the list is reused on later calls and is never refreshed.
        if (versions != null) {
            return;
        }
        List<IScmVersion> loading = new ArrayList<IScmVersion>();
        List<IChange> allChanges = changeSet.changes();
        List<IChange> fileChanges = new ArrayList<IChange>();
        for (IChange change : allChanges) {
            // Only file changes produce versions; changes to other item kinds are dropped.
            if (change.item() instanceof IFileItemHandle) {
                fileChanges.add(change);
            }
        }

        PathResolver resolver = new PathResolver(workspaceHandle, component, config.scmService);
        for (IChange change : fileChanges) {
            // A null before or after state gives a null path, which is passed to RtcVersionFactory
            // as it is.
            String path = resolvePath(change.afterState(), resolver);
            String previousPath = resolvePath(change.beforeState(), resolver);

            loading.addAll(RtcVersionFactory.loadVersions(config, this, change, path, previousPath));
        }
        // Assigned only after every change has loaded, so an exception partway through leaves
        // versions null and the next call starts over.
        versions = loading;
    }

    private String resolvePath(IVersionableHandle handle, PathResolver resolver) throws ScmCommunicationException {
        try {
            return (handle == null) ? null : resolver.resolve(handle);
        } catch (TeamRepositoryException e) {
            throw new ScmCommunicationException(e);
        }
    }

    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException {
        // anyone can access
    }

    public IScmClientConfiguration getClientConfiguration() {
        // this client instance was already constructed from the configuration that is returned here
        return config;
    }

    @Override
    public ScmCommitInfoSimple getCommitInfo() {
        if (commitInfo == null) {
            commitInfo = new ScmCommitInfoSimple();
            commitInfo.setAuthor(contributor.getUserId());
            commitInfo.setComment(StringUtils.defaultIfEmpty(changeSet.getComment(), "<No Comment>"));
            commitInfo.setDate(changeSet.getLastChangeDate());
        }
        // Returns a copy so callers cannot alter the cached info. A null or empty comment was
        // stored as <No Comment>.
        return new ScmCommitInfoSimple(commitInfo);
    }

    public String getId() {
        return changeSet.getItemId().getUuidValue();
    }

    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        // Callers get null here, not an empty list.
        return null; // local checkouts are not supported
    }

    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        try {
            // Repository and I/O errors are rewrapped as ScmCommunicationException, while one
            // thrown by path resolution passes through unchanged.
            loadVersions();
        } catch (TeamRepositoryException e) {
            throw new ScmCommunicationException(e);
        } catch (IOException e) {
            throw new ScmCommunicationException(e);
        }
        return versions;
    }

    public boolean isAtomic() {
        return true;
    }

    public boolean isPending() {
        // a change set is pending while it is still open (mutable)
        return !changeSet.isImmutable();
    }

    public int compareTo(Object o) {
        // Orders by last change date, so an older change set sorts first. The argument must be an
        // IScmChangelist, or the cast throws ClassCastException.
        return getCommitInfo().getDate().compareTo(((IScmChangelist) o).getCommitInfo().getDate());
    }

    @Override
    public String toString() {
        // Building the string also builds and caches the commit info.
        return "RtcChangeSet commitInfo=" + getCommitInfo().toString();
    }

    public List<String> getChangelistLog() {
        return Collections.emptyList();
    }
}
