/*
 * Reports a role holding more participants than allowed, building the message from the role name
 * and both counts, e.g. "Must have at most 2 Reviewer; currently have 3."
 */
package com.welvitro.ccollab.datamodel;

public class TooManyParticipantsInRole extends ParticipantConstraintViolation {

	private String roleName;
	private int allowed;
	private int assigned;
	
	public TooManyParticipantsInRole(String roleName, int allowed, int assigned) {
		this.roleName = roleName;
		this.allowed = allowed;
		this.assigned = assigned;
	}

	@Override
	public String getMessage() {
		return "Must have at most " + allowed + " " + roleName + "; currently have " + assigned + ".";
	}

}
