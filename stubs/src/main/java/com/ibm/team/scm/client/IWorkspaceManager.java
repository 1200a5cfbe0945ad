// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.IWorkspaceManager); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceManager {
	IVersionableManager versionableManager();

	IWorkspaceConnection getWorkspaceConnection(IWorkspaceHandle workspace, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<ILocateChangeSetsSearchResult> locateChangeSets(ILocateChangeSetsSearchCriteria criteria,
			IProgressMonitor monitor) throws TeamRepositoryException;

	List<IWorkspaceHandle> findWorkspaces(IWorkspaceSearchCriteria criteria, int max, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<IWorkspaceHandle> findWorkspacesContainingChangeset(IChangeSetHandle changeSet,
			IWorkspaceSearchCriteria criteria, int max, IProgressMonitor monitor) throws TeamRepositoryException;
}
