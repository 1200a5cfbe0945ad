// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.IWorkspaceConnection); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface IWorkspaceConnection {
	IChangeHistory changeHistory(IComponentHandle component) throws TeamRepositoryException;

	IConfiguration configuration(IComponentHandle component) throws TeamRepositoryException;

	@SuppressWarnings("rawtypes")
	List getComponents() throws TeamRepositoryException;
}
