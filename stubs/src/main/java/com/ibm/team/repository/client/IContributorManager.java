// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.IContributorManager); only the members the project calls.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IContributorManager {
	IContributor fetchContributorByUserId(String userId, IProgressMonitor monitor) throws TeamRepositoryException;
}
