// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.IAuditable); only the members the project calls.
package com.ibm.team.repository.common;

public interface IAuditable extends IItem {
	IItem getFullState();
}
