// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.IWorkItemType); only the members the project calls.
package com.ibm.team.workitem.common.model;

public interface IWorkItemType {
	String getIdentifier();

	String getDisplayName();
}
