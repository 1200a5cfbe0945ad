// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.query.IQueryResult); only the members the project calls.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IQueryResult<T> {
	boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException;

	T next(IProgressMonitor monitor) throws TeamRepositoryException;
}
