// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.IItemReference); only the members the project calls.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IItemReference extends IReference {
	IItemHandle getReferencedItem();
}
