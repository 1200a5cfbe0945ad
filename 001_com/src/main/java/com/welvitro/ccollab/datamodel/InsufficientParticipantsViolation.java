/*
 * Participant-constraint violation that records the required minimum number of participants and
 * states it in getMessage.
 */
package com.welvitro.ccollab.datamodel;

public class InsufficientParticipantsViolation extends ParticipantConstraintViolation
{
	private final int	required;

	public InsufficientParticipantsViolation( int required )
	{
		super();
		this.required = required;
	}

	@Override
	public String getMessage()
	{
		return "Every review must have at least " + required + " participants.";
	}
}
