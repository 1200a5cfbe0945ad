// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.query.IQueryDescriptor); only the members the project calls.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.NamedItemType;

public interface IQueryDescriptor extends IItem {
	IItemType ITEM_TYPE = new NamedItemType("QueryDescriptor");

	String getName();
}
