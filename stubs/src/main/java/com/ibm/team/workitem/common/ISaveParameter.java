// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.ISaveParameter); only the members the project calls.
package com.ibm.team.workitem.common;

import com.ibm.team.repository.common.IAuditable;

public interface ISaveParameter {
	IAuditable getNewState();

	IAuditable getOldState();

	boolean isCreation();
}
