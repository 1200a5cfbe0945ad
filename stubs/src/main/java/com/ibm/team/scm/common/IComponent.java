// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IComponent); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.NamedItemType;

public interface IComponent extends IComponentHandle, IItem {
	IItemType ITEM_TYPE = new NamedItemType("Component");

	String getName();
}
