// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IItemHandle); only the members the project calls.
package com.ibm.team.repository.common;

public interface IItemHandle {
	UUID getItemId();

	UUID getStateId();

	IItemType getItemType();

	Object getOrigin();

	boolean sameItemId(IItemHandle other);
}
