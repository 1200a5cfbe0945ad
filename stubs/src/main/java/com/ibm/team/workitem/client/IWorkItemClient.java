// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.client.IWorkItemClient); only the members the project calls.
package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkItemClient extends IWorkItemCommon {
	IWorkItemWorkingCopyManager getWorkItemWorkingCopyManager();

	IWorkItem findWorkItemById(int id, String profile, IProgressMonitor monitor) throws TeamRepositoryException;
}
