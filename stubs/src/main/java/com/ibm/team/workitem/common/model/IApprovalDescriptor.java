// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IApprovalDescriptor); only the members the project calls.
package com.ibm.team.workitem.common.model;

public interface IApprovalDescriptor {
	String getTypeIdentifier();

	String getName();
}
