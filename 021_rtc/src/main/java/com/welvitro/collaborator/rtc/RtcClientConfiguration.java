/*
 * Adapts a connected RTC team repository, optionally narrowed to one component and one workspace,
 * to the SCM client configuration interface. The fetch methods load versionables, file contents,
 * contributors and change sets through the repository's managers. All of them except
 * fetchChangeSet turn TeamRepositoryException into ScmCommunicationException. The local-checkout,
 * version, modified-file and changelist lookups return null.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/** The client configuration of one component of a team repository the RTC client is connected to. */
public class RtcClientConfiguration implements IRtcClientConfiguration
{
	final ITeamRepository teamRepo;
	private final IComponent component;
	private final IWorkspaceHandle workspace;

	public RtcClientConfiguration(ITeamRepository teamRepo, IComponent component)
	{
		// Built without a component or workspace; the displayable configuration and the server
		// parameters then describe the repository alone.
		this(teamRepo, component, null);
	}

	public RtcClientConfiguration(ITeamRepository teamRepo, IComponent component, IWorkspaceHandle workspace)
	{
		this.teamRepo = teamRepo;
		this.component = component;
		this.workspace = workspace;
	}

	public IVersionable fetchVersionable(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A null handle gives null without contacting the repository.
		if (handle == null)
			return null;
		try
		{
			return SCMPlatform.getWorkspaceManager(teamRepo).versionableManager().fetchCompleteState(handle, monitor);
		}
		catch (TeamRepositoryException e)
		{
			throw new ScmCommunicationException(e);
		}
	}

	public IFileItem fetchFileItem(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The cast assumes that the handle names a file item; a handle of another kind of
		// versionable fails with a ClassCastException.
		return (IFileItem) fetchVersionable(handle, monitor);
	}

	public byte[] fetchContent(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException
	{
		IFileItem fileItem = fetchFileItem(handle, monitor);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try
		{
			// The file's whole content is copied into memory through the content manager and
			// returned as one array.
			FileSystemCore.getContentManager(teamRepo).retrieveContent(fileItem, fileItem.getContent(), content, monitor);
		}
		catch (TeamRepositoryException e)
		{
			throw new ScmCommunicationException(e);
		}
		return content.toByteArray();
	}

	public IContributor fetchContributor(IContributorHandle handle, IProgressMonitor monitor) throws ScmCommunicationException
	{
		try
		{
			// The cast assumes that the handle resolves to a contributor item.
			return (IContributor) teamRepo.itemManager().fetchCompleteItem(handle, IItemManager.DEFAULT, monitor);
		}
		catch (TeamRepositoryException e)
		{
			throw new ScmCommunicationException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	public List getHistoryForVersionable(IVersionableHandle versionable, int numVersions) throws Exception
	{
		// Uses the workspace given to the three-argument constructor, and reads this
		// configuration's component history for the versionable, limited to numVersions entries.
		IWorkspaceConnection connection = SCMPlatform.getWorkspaceManager(teamRepo).getWorkspaceConnection(workspace, null);
		return connection.changeHistory(component).getHistoryFor(versionable, numVersions, null);
	}

	public IChangeSet fetchChangeSet(IChangeSetHandle handle) throws TeamRepositoryException
	{
		// Unlike the other fetches, this one uses no progress monitor, and the repository
		// exception is passed on unchanged.
		return (IChangeSet) teamRepo.itemManager().fetchCompleteItem(handle, IItemManager.DEFAULT, null);
	}

	public String getDisplayableConfiguration()
	{
		// For example, a repository whose component is named Core gives the repository line
		// followed by " - Component: Core".
		String config = "Team Repository: " + teamRepo.getRepositoryURI();
		if (component != null)
			config += " - Component: " + component.getName();
		return config;
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist)
	{
		// All three arguments are ignored; only the repository and the component decide the
		// result.
		if (component == null)
			return new ScmConnectionParameters(teamRepo.getRepositoryURI());
		// Besides its name, the component is identified by its item id's UUID value.
		return new ScmConnectionParameters(teamRepo.getRepositoryURI(), component.getName(), component.getItemId().getUuidValue());
	}

	public void logStatus(IProgressMonitor monitor)
	{
	}

	public String getUserName()
	{
		return null;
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

	/**
	 * LocalChangelistsSelectionPage checks for this null and then keeps its initial input.
	 */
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
		// Always the shared RTC system instance, whichever repository is wrapped.
		return RtcSystem.INSTANCE;
	}
}
