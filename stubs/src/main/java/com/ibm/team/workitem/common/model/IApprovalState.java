// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IApprovalState); only the members the project calls.
package com.ibm.team.workitem.common.model;

public interface IApprovalState {
	String getIdentifier();
}
