/*
 * Adapts a repository change set to both the changelist and the commit-info views, and returns
 * itself as its own commit info, with its UUID as the transaction id. Properties read straight
 * from the held item need no connection. Author, component and workspace go through the shared
 * client configuration's team repository, which logs in on first use. Versions are built from each
 * change's kind flags through RtcChange, so a deleted entry carries its before state.
 */
package com.welvitro.scm.impl.rtc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.util.CompareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Wraps an RTC IChangeSet as a changelist that is its own commit info. A change set is pending
 * until it is completed (immutable).
 */
public class RtcChangeSet extends AbstractRtcItem implements IScmChangelist, IScmCommitInfo
{
    public RtcChangeSet(IChangeSet changeSet, RtcClientConfiguration clientConfiguration)
    {
        super(changeSet, clientConfiguration);
    }

    @JsonIgnore
    public IChangeSet getChangeSet()
    {
        // The cast holds because the only constructor takes an IChangeSet.
        return (IChangeSet)getItem();
    }

    public String getAtomicTransactionId()
    {
        // The change set's UUID doubles as the transaction id, so the changelist and its commit
        // info share one identifier.
        return getId();
    }

    public String getAuthor()
    {
        try
        {
            // A fresh NullProgressMonitor is used because this getter takes no monitor; the first
            // call may log in to the repository.
            IItemManager itemManager = getClientConfiguration().getTeamRepository(new NullProgressMonitor()).itemManager();
            // The change set holds only a handle to its author, so the full contributor item is
            // fetched to read the name, with a null monitor.
            IContributor author = (IContributor)itemManager.fetchCompleteItem(getChangeSet().getAuthor(), IItemManager.DEFAULT, null);
            return author.getName();
        }
        catch (Exception ex)
        {
            // Any failure, including a failed login, surfaces as an unchecked
            // IllegalStateException, since the getter declares no checked exception.
            throw new IllegalStateException("Cannot access the Author property of the RTC change set", ex);
        }
    }

    public String getComment()
    {
        return getChangeSet().getComment();
    }

    public Date getDate()
    {
        return getChangeSet().getLastChangeDate();
    }

    public State getState()
    {
        // The change set as a whole is always CONTROLLED; per-file add and delete states come from
        // getVersions.
        return IScmCommitInfo.State.CONTROLLED;
    }

    @JsonIgnore
    public IScmCommitInfo getCommitInfo()
    {
        return this;
    }

    public boolean isAtomic()
    {
        return true;
    }

    public boolean isPending()
    {
        return !getChangeSet().isImmutable();
    }

    public void checkAccessPermission(String userName, IProgressMonitor monitor)
    {
    }

    public RtcComponent getComponent(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            IItemManager itemManager = getClientConfiguration().getTeamRepository(monitor).itemManager();
            IComponent component = (IComponent)itemManager.fetchCompleteItem(getChangeSet().getComponent(), IItemManager.DEFAULT, monitor);
            return new RtcComponent(component, getClientConfiguration());
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to query the component of the '%s' change set", getId()), ex);
        }
    }

    /**
     * The first workspace that holds this change set, or null when none does.
     */
    public RtcWorkspace getWorkspace(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance().setKind(2);
            // At most one workspace is requested, so when several hold the change set, only the
            // first one the server lists is returned.
            List<IWorkspaceHandle> workspaces = SCMPlatform.getWorkspaceManager(teamRepository).findWorkspacesContainingChangeset(getChangeSet(), criteria, 1, monitor);
            if (workspaces == null || workspaces.isEmpty())
                return null;
            // The search yields only handles, so the full workspace item is fetched before it is
            // wrapped.
            IWorkspace workspace = (IWorkspace)teamRepository.itemManager().fetchCompleteItem(workspaces.get(0), IItemManager.DEFAULT, monitor);
            return new RtcWorkspace(workspace, getClientConfiguration());
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to query the workspace of the '%s' change set", getId()), ex);
        }
    }

    /**
     * One version a change; a deleted item is described by its state before the change.
     */
    public List<IScmVersion> getVersions(IProgressMonitor monitor)
    {
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        for (IChange change : getChangeSet().changes())
        {
            IScmCommitInfo.State state = RtcChange.getState(change);
            // A DELETING change is described by its before state and every other kind by its after
            // state; for example, kind 0x10 gives DELETING and beforeState(), while kind 0x11 has
            // bit 1 set and so gives ADDING and afterState().
            versions.add(new RtcVersion(state == IScmCommitInfo.State.DELETING ? change.beforeState() : change.afterState(), state, this));
        }
        return versions;
    }

    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
    {
        return Collections.emptyList();
    }

    public List<String> getChangelistLog()
    {
        return Collections.emptyList();
    }

    public int compareTo(Object o)
    {
        // Change sets are ordered by their UUID strings; the argument must be an RtcChangeSet, or
        // the cast throws ClassCastException.
        return CompareUtils.compareObjects(getId(), ((RtcChangeSet)o).getId());
    }
}
