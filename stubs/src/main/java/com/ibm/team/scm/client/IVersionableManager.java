// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.IVersionableManager); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IVersionableManager {
	IVersionable fetchCompleteState(IVersionableHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;
}
