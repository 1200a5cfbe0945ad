// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.client.WorkItemWorkingCopy); only the members the project calls.
package com.ibm.team.workitem.client;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import org.eclipse.core.runtime.IProgressMonitor;

public interface WorkItemWorkingCopy {
	IWorkItem getWorkItem();

	IWorkItemReferences getReferences();

	boolean isDirty();

	IDetailedStatus save(IProgressMonitor monitor);
}
