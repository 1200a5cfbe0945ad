// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.IConfiguration); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IConfiguration {
	IVersionable fetchCompleteItem(IVersionableHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;

	@SuppressWarnings("rawtypes")
	List determineAncestorsInHistory(List<? extends IVersionableHandle> handles, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
