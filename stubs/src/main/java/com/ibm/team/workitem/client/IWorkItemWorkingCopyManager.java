// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.client.IWorkItemWorkingCopyManager); only the members the project calls.
package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkItemWorkingCopyManager {
	void connect(IWorkItemHandle workItem, String profile, IProgressMonitor monitor) throws TeamRepositoryException;

	WorkItemWorkingCopy getWorkingCopy(IWorkItemHandle workItem);

	void disconnect(IWorkItemHandle workItem);
}
