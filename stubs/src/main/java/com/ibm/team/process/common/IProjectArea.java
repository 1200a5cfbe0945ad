// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.common.IProjectArea); only the members the project calls.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;

public interface IProjectArea extends IProjectAreaHandle, IItem {
	String getName();
}
