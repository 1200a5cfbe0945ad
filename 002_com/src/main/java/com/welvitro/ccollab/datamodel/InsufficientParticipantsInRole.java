package com.welvitro.ccollab.datamodel;

/**
 * A role of the review has fewer participants than its template requires.
 */
public class InsufficientParticipantsInRole extends ParticipantConstraintViolation {

	private String roleName;
	private int required;
	private int assigned;

	public InsufficientParticipantsInRole(String roleName, int required, int assigned) {
		this.roleName = roleName;
		this.required = required;
		this.assigned = assigned;
	}

	@Override
	public String getMessage() {
		return "Must have at least " + required + " " + roleName + "; currently have " + assigned + ".";
	}

}
