// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.workitem.common.model.WorkItemApprovals); only the members the project calls.
package com.ibm.team.workitem.common.model;

public final class WorkItemApprovals {
	public static final IApprovalType REVIEW_TYPE = () -> "com.ibm.team.workitem.approvalType.review";
	public static final IApprovalState PENDING_STATE = () -> "com.ibm.team.workitem.approvalState.pending";
	public static final IApprovalState APPROVED_STATE = () -> "com.ibm.team.workitem.approvalState.approved";
	public static final IApprovalState REJECTED_STATE = () -> "com.ibm.team.workitem.approvalState.rejected";

	private WorkItemApprovals() {
	}
}
