// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource); only the members the project calls.
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.common.IWorkspace;

public interface IActivitySource {
	IComponentSyncContext getModel();

	ITeamRepository getTeamRepository();

	IWorkspace getWorkspace();
}
