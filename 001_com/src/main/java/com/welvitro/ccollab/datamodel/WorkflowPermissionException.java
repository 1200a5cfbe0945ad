package com.welvitro.ccollab.datamodel;

/**
 * The user may not take this workflow step; the message says why.
 */
public class WorkflowPermissionException extends WorkflowException {
	private static final long serialVersionUID = 1L;

	public WorkflowPermissionException(String message) {
		super(message);
	}
}
