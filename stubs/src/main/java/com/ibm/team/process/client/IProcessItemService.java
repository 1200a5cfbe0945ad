// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.client.IProcessItemService); only the members the project calls.
package com.ibm.team.process.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessItemService {
	List findAllProjectAreas(List properties, IProgressMonitor monitor) throws TeamRepositoryException;
}
