// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.IItemManager); only the members the project calls.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IItemManager {
	int DEFAULT = 0;

	IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	@SuppressWarnings("rawtypes")
	List fetchCompleteItems(List<? extends IItemHandle> handles, int flags, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
