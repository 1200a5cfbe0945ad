/*
 * Wraps a component and reads its data through a workspace connection supplied by an RtcWorkspace,
 * so the same component can be viewed in different workspaces. getLastChangeSets walks the
 * component's change history from the newest block backwards and collects change set handles until
 * it has enough. It then fetches them all in one batch and wraps them as RtcChangeSet objects that
 * share this component's client configuration.
 */
package com.welvitro.scm.impl.rtc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wraps an RTC IComponent; its configuration and history are read in a given workspace.
 */
public class RtcComponent extends AbstractRtcItem
{
    public RtcComponent(IComponent component, RtcClientConfiguration clientConfiguration)
    {
        super(component, clientConfiguration);
    }

    @JsonIgnore
    public IComponent getComponent()
    {
        return (IComponent)getItem();
    }

    public String getName()
    {
        return getComponent().getName();
    }

    public IConfiguration getConfiguration(RtcWorkspace workspace, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            // The configuration is the component's state as held in that workspace; any failure is
            // reported with the component's name.
            return workspace.getWorkspaceConnection(monitor).configuration(getComponent());
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to query the '%s' component configuration", getName()), ex);
        }
    }

    /**
     * The latest change sets of this component in the workspace, newest first, at most maxResults.
     * The history is read block by block, each block listing its change sets oldest first.
     */
    public List<RtcChangeSet> getLastChangeSets(RtcWorkspace workspace, int maxResults, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, String.format("Retrieving changesets of the '%s' component...", getName()));
            IItemManager itemManager = getClientConfiguration().getTeamRepository(monitor).itemManager();
            IWorkspaceConnection connection = workspace.getWorkspaceConnection(monitor);
            List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();
            IChangeHistory history = connection.changeHistory(getComponent());
            // With maxResults of 0 or less the loop never runs and an empty list is returned; the
            // loop also stops when no older history block exists.
            while (history != null && handles.size() < maxResults)
            {
                List<IChangeHistoryEntryChange> entries = history.recent(monitor);
                // Each block is read from its end so that the newest change set comes first; for
                // example, blocks [a,b,c] and then [x,y] with maxResults 4 give c, b, a, y.
                for (int i = entries.size() - 1; i >= 0 && handles.size() < maxResults; i--)
                    handles.add(entries.get(i).changeSet());
                history = history.previousHistory(monitor);
            }
            // One batch fetch turns all the collected handles into full change sets before they
            // are wrapped.
            List<IChangeSet> changeSets = itemManager.fetchCompleteItems(handles, IItemManager.DEFAULT, monitor);
            return RtcCore.toRtcList(RtcChangeSet.class, IChangeSet.class, getClientConfiguration(), changeSets);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }
}
