/*
 * Wraps a repository workspace item. It reports the workspace name, opens a connection to the
 * workspace through the workspace manager, and lists the workspace's components. getComponents
 * gets component handles from that connection and fetches the full items, and both repository
 * operations convert failures through RtcCore.processException.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class RtcWorkspace extends AbstractRtcItem
{
    public RtcWorkspace(IWorkspace workspace, RtcClientConfiguration clientConfiguration)
    {
        super(workspace, clientConfiguration);
    }

    protected IWorkspace getWorkspace()
    {
        return (IWorkspace)getItem();
    }

    /**
     * Asks the workspace manager for a connection on each call. The error text names the
     * workspace, so the caller can tell which workspace failed.
     */
    protected IWorkspaceConnection getWorkspaceConnection(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);

            IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);
            IWorkspace workspace = getWorkspace();
            return workspaceManager.getWorkspaceConnection(workspace, monitor);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to query a '%s' workspace connection", getName()), ex);
        }
    }

    public String getName()
    {
        return getWorkspace().getName();
    }

    /**
     * Gets component handles from a workspace connection, fetches all the full components in one
     * call and wraps each as an RtcComponent. Exceptions from getWorkspaceConnection are caught
     * again here and passed to processException.
     */
    public List<RtcComponent> getComponents(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, String.format("Retrieving components from the '%s' workspace...", getName()));
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IItemManager itemManager = teamRepository.itemManager();
            IWorkspaceConnection workspaceConnection = getWorkspaceConnection(monitor);
            List<IComponentHandle> componentHandles = workspaceConnection.getComponents();
            List<IComponent> components = itemManager.fetchCompleteItems(componentHandles, 0, monitor);
            return RtcCore.toRtcList(RtcComponent.class, IComponent.class, getClientConfiguration(), components);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }
}
