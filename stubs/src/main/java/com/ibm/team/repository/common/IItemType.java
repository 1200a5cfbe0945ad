// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IItemType); only the members the project calls.
package com.ibm.team.repository.common;

public interface IItemType {
	String getName();

	IItemHandle createItemHandle(UUID itemId, UUID stateId);
}
