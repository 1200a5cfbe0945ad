// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.links.ChangeSetLinks); only the members the project calls.
package com.ibm.team.scm.common.links;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.providers.ProviderFactory;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ChangeSetLinks {
	private ChangeSetLinks() {
	}

	/** The links of a change set, as the repository's providers find them. */
	public static List<ILink> findLinks(ProviderFactory providers, IChangeSetHandle changeSet, IProgressMonitor monitor)
			throws TeamRepositoryException {
		if (providers == null) {
			throw new TeamRepositoryException("No link provider for the change set");
		}
		return providers.findLinks(changeSet, monitor);
	}
}
