// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IApprovalType); only the members the project calls.
package com.ibm.team.workitem.common.model;

public interface IApprovalType {
	String getIdentifier();
}
