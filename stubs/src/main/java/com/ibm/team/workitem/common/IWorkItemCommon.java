// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.IWorkItemCommon); only the members the project calls.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkItemCommon {
	IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String typeIdentifier, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException;

	IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;
}
