// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.workflow.IWorkflowInfo); only the members the project calls.
package com.ibm.team.workitem.common.workflow;

public interface IWorkflowInfo {
	String getStateName(String stateId);
}
