// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.service.IContributorService); only the members the project calls.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {
	IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;
}
