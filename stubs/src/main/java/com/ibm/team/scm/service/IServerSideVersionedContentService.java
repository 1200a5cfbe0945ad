// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.service.IServerSideVersionedContentService); only the members the project calls.
package com.ibm.team.scm.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import java.io.OutputStream;

public interface IServerSideVersionedContentService {
	void fetchContent(IItemHandle item, UUID contentHash, OutputStream target) throws TeamRepositoryException;
}
