// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.service.IQueryService); only the members the project calls.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;

public interface IQueryService {
	IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;
}
