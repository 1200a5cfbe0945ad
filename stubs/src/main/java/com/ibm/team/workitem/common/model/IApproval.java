// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IApproval); only the members the project calls.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IContributorHandle;

public interface IApproval {
	IContributorHandle getApprover();

	IApprovalDescriptor getDescriptor();

	void setStateIdentifier(String state);
}
