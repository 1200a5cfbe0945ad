// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.IRepositoryItemService); only the members the project calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {
	String[] COMPLETE = null;

	IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;
}
