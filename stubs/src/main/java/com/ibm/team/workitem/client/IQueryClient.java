// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.client.IQueryClient); only the members the project calls.
package com.ibm.team.workitem.client;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;

public interface IQueryClient {
	IQueryResult<IResolvedResult<IWorkItem>> getResolvedQueryResults(IQueryDescriptor query, String profile);
}
