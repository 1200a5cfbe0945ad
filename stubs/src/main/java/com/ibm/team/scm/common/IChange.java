// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IChange); only the members the project calls.
package com.ibm.team.scm.common;

import java.util.List;

public interface IChange {
	int kind();

	IVersionableHandle item();

	IVersionableHandle beforeState();

	IVersionableHandle afterState();

	@SuppressWarnings("rawtypes")
	List mergeStates();
}
