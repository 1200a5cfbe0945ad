package com.welvitro.ccollab.datamodel;

/**
 * A review cannot move through its workflow as asked; the message says why.
 */
public class WorkflowException extends DataModelException {
	private static final long serialVersionUID = 1L;

	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(Throwable cause) {
		super(cause);
	}
}
