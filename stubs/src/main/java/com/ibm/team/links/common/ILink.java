// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.ILink); only the members the project calls.
package com.ibm.team.links.common;

public interface ILink {
	String getLinkTypeId();

	IReference getSourceRef();

	IReference getTargetRef();
}
