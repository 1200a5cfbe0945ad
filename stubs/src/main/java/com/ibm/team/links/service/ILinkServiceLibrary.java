// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.service.ILinkServiceLibrary); only the members the project calls.
package com.ibm.team.links.service;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkServiceLibrary {
	IReferenceFactory referenceFactory();

	ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target) throws TeamRepositoryException;

	ILink createLink(String linkTypeId, IReference source, IReference target);

	ILink saveLink(ILink link) throws TeamRepositoryException;

	void deleteLink(ILink link) throws TeamRepositoryException;
}
