// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.client.ILinkManager); only the members the project calls.
package com.ibm.team.links.client;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ILinkManager {
	IReferenceFactory referenceFactory();

	ILinkQueryPage findLinks(String linkTypeId, IItemReference reference, IProgressMonitor monitor)
			throws TeamRepositoryException;

	ILinkQueryPage findLinksBySource(String linkTypeId, IReference source, IProgressMonitor monitor)
			throws TeamRepositoryException;

	ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target, IProgressMonitor monitor)
			throws TeamRepositoryException;

	ILink createLink(String linkTypeId, IReference source, IReference target);

	ILink saveLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;

	void deleteLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;
}
