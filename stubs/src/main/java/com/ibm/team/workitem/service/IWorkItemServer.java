// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.service.IWorkItemServer); only the members the project calls.
package com.ibm.team.workitem.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

public interface IWorkItemServer {
	IStatus saveWorkItem2(IWorkItem workItem, IWorkItemReferences references, Set<String> additionalParams)
			throws TeamRepositoryException;
}
