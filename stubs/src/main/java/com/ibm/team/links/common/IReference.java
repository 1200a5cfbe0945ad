// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.IReference); only the members the project calls.
package com.ibm.team.links.common;

public interface IReference {
	boolean isItemReference();

	Object resolve();

	String getExtraInfo();

	ILink getLink();
}
