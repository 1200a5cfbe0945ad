// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.providers.ProviderFactory); only the members the project calls.
package com.ibm.team.scm.common.providers;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ProviderFactory {
	List<ILink> findLinks(IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException;
}
