// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.IChangeHistory); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IChangeHistory {
	List<IChangeHistoryEntryChange> getHistoryFor(IVersionableHandle versionable, int max, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<IChangeHistoryEntryChange> recent(IProgressMonitor monitor) throws TeamRepositoryException;

	IChangeHistory previousHistory(IProgressMonitor monitor) throws TeamRepositoryException;

	IConfiguration configuration();
}
