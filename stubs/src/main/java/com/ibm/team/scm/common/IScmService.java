// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IScmService); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

public interface IScmService {
	String[] COMPLETE = null;

	IVersionable fetchState(IVersionableHandle handle, String[] properties, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;

	IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configuration,
			IVersionableHandle[] handles, ISynchronizationTimes[] times, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
}
