// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IItem); only the members the project calls.
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {
	boolean isPropertySet(String property);

	IItem getWorkingCopy();
}
