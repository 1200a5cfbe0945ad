/*
 * Holds the settings for one team repository and lazily creates a single logged-in
 * ITeamRepository, which every lookup here and every item wrapper built here shares.
 * getTeamRepository starts the team platform if needed, registers a login handler that answers
 * with the stored user and password, and logs in once. close logs out and drops the connection, so
 * a later call logs in again. Lookups by id parse UUIDs, fetch complete items and wrap them, and
 * their failures become ScmCommunicationException through RtcCore.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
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
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A connection to one team repository, made from the rtc options: the repository is logged in to
 * on first use and logged out of on close. Local checkouts and changelists are not read through it.
 */
public class RtcClientConfiguration implements IScmClientConfiguration, AutoCloseable
{
    private final String repositoryURI;
    private final String userName;
    private final String password;
    /**
     * Null until the first successful login and again after close; it is read and written only
     * inside the synchronized methods.
     */
    private ITeamRepository teamRepository;

    public RtcClientConfiguration(IScmOptions options) throws ScmConfigurationException
    {
        // Only the URI is checked here; a blank user name or password is accepted and fails only
        // at login.
        if (StringUtils.isBlank(options.getRtcRepositoryURI()))
            throw new ScmConfigurationException("The RTC repository URI is not set");
        this.repositoryURI = options.getRtcRepositoryURI();
        this.userName = options.getRtcUsername();
        this.password = options.getRtcPassword();
    }

    /**
     * Synchronized, so that concurrent first callers log in only once. If login throws, the field
     * stays null, and the next call starts over and registers a new handler on the repository
     * object.
     */
    public synchronized ITeamRepository getTeamRepository(IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (teamRepository == null)
        {
            // The team platform must be running before its repository service is used; the check
            // keeps startup from being repeated.
            if (!TeamPlatform.isStarted())
                TeamPlatform.startup();
            ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(repositoryURI);
            // The handler answers the server's login challenge with the stored credentials, so no
            // interactive prompt is involved.
            repository.registerLoginHandler(new ITeamRepository.ILoginHandler()
            {
                public ILoginInfo challenge(ITeamRepository repo)
                {
                    return new ILoginInfo()
                    {
                        public String getUserId()
                        {
                            return userName;
                        }

                        public String getPassword()
                        {
                            return password;
                        }
                    };
                }
            });
            RtcCore.putStatusMessage(monitor, String.format("Logging in to '%s'...", repositoryURI));
            repository.login(monitor);
            // The repository is cached only after login returns, so a failed login leaves nothing
            // cached.
            teamRepository = repository;
        }
        return teamRepository;
    }

    /**
     * A second call does nothing because the field is cleared; a later getTeamRepository logs in
     * anew.
     */
    public synchronized void close()
    {
        if (teamRepository != null)
        {
            teamRepository.logout();
            teamRepository = null;
        }
    }

    public List<RtcWorkspace> getWorkspaces(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, "Retrieving workspaces...");
            ITeamRepository repository = getTeamRepository(monitor);
            IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance().setKind(2);
            // Integer.MAX_VALUE as the result limit asks for every matching workspace in a single
            // call.
            List<IWorkspaceHandle> handles = SCMPlatform.getWorkspaceManager(repository).findWorkspaces(criteria, Integer.MAX_VALUE, monitor);
            // The handles are turned into full items in one batch, and each is then wrapped in an
            // RtcWorkspace.
            List<IWorkspace> workspaces = repository.itemManager().fetchCompleteItems(handles, IItemManager.DEFAULT, monitor);
            return RtcCore.toRtcList(RtcWorkspace.class, IWorkspace.class, this, workspaces);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    public RtcWorkspace getWorkspace(String workspaceId, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            // UUID.valueOf throws on a malformed id; the catch wraps that failure with the
            // workspace id in the message.
            IWorkspaceHandle handle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceId), null);
            IWorkspace workspace = (IWorkspace)getTeamRepository(monitor).itemManager().fetchCompleteItem(handle, IItemManager.DEFAULT, monitor);
            return new RtcWorkspace(workspace, this);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to find the '%s' workspace", workspaceId), ex);
        }
    }

    public RtcComponent getComponent(String componentId, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            IComponent component = (IComponent)getTeamRepository(monitor).itemManager().fetchCompleteItem(IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentId), null), IItemManager.DEFAULT, monitor);
            return new RtcComponent(component, this);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to find the '%s' component", componentId), ex);
        }
    }

    /**
     * The work item with the given number.
     */
    public RtcWorkItem getWorkItem(String workItemId, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            IWorkItemClient workItemClient = (IWorkItemClient)getTeamRepository(monitor).getClientLibrary(IWorkItemClient.class);
            // The id is a work item number, not a UUID: it is trimmed and parsed as an int, so "
            // 42 " finds item 42, and a non-numeric id throws NumberFormatException, which the
            // catch wraps.
            IWorkItem workItem = workItemClient.findWorkItemById(Integer.parseInt(workItemId.trim()), IWorkItem.FULL_PROFILE, monitor);
            if (workItem == null)
                throw RtcCore.processException(String.format("Work item '%s' does not exist", workItemId));
            return new RtcWorkItem(workItem, this);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    public List<RtcProjectArea> getProjectAreas(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, "Retrieving project areas...");
            ITeamRepository repository = getTeamRepository(monitor);
            IProcessItemService processItemService = (IProcessItemService)repository.getClientLibrary(IProcessItemService.class);
            List<IProjectArea> projectAreas = processItemService.findAllProjectAreas(null, monitor);
            return RtcCore.toRtcList(RtcProjectArea.class, IProjectArea.class, this, projectAreas);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }

    /**
     * The stored work item query with the given UUID.
     */
    public RtcQuery getQuery(String queryId, IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            // Stored queries are looked up by UUID, like workspaces and components, not by their
            // name.
            IQueryDescriptor query = (IQueryDescriptor)getTeamRepository(monitor).itemManager().fetchCompleteItem(IQueryDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(queryId), null), IItemManager.DEFAULT, monitor);
            return new RtcQuery(query, this);
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(String.format("Unable to find the '%s' query", queryId), ex);
        }
    }

    public String getDisplayableConfiguration()
    {
        // Only the URI is shown; the user name and password stay out of the displayed text.
        return "Team Repository: " + repositoryURI;
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist)
    {
        // The parameters are the same repository URI whatever checkout, version or changelist is
        // passed.
        return new ScmConnectionParameters(repositoryURI);
    }

    /**
     * Logs in, so a wrong URI or login shows here.
     */
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            // Only the login matters here: a bad URI or bad credentials fail at this point, while
            // an existing connection is reused without a new check.
            getTeamRepository(monitor);
        }
        catch (TeamRepositoryException ex)
        {
            throw RtcCore.processException(String.format("Unable to log in to '%s'", repositoryURI), ex);
        }
    }

    public String getUserName()
    {
        return userName;
    }

    public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor)
    {
        return null;
    }

    public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor)
    {
        return null;
    }

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
    {
        return null;
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
    {
        return null;
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
    {
        return null;
    }

    public IScmSystem getScmSystem()
    {
        return RtcSystem.INSTANCE;
    }
}
