/*
 * Names a review pool participant by role system name and review pool GUID.
 */
package com.welvitro.ccollab.client.commands.argrefs;

public interface IReviewPoolParticipantRef {
	public static final IReviewPoolParticipantRef[] EMPTY_ARRAY = new IReviewPoolParticipantRef[0];
	
	String getRoleSystemName();
	
	String getReviewPoolGuid();
}
