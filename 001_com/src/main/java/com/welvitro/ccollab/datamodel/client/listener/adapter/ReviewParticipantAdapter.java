/*
 * Supplies no-op IReviewParticipantListener callbacks for subclasses to override, plus a static
 * init that pushes the current participant properties into a given listener. init calls one getter
 * per callback and forwards the result unchanged, covering user, role, state, each why-not-allowed
 * reason, the signing requirement and the signature status. Calling init brings a new listener up
 * to date before it depends on change events.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * Convenience methods for initializing all properties and events of IReviewParticipant
 * objects.
 * 
 * @see IReviewParticipantListener
 * @see IReviewParticipant
 */
public class ReviewParticipantAdapter implements IReviewParticipantListener {

	/**
	 * All callbacks here are empty, so extending this class lets a listener ignore the events it
	 * does not need.
	 */
	@Override
	public void userChanged(IReviewParticipant participant, IContributor user) {
	}

	@Override
	public void roleChanged(IReviewParticipant participant, IRole role) {
	}

	@Override
	public void stateChanged(IReviewParticipant participant, AssignmentState state) {
	}

	@Override
	public void whyNotAllowedToPokeChanged(IReviewParticipant participant, String whyNotAllowedToPoke) {
	}

	@Override
	public void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant participant, String whyNotAllowedToCreateJiraTicket) {
	}

	@Override
	public void whyNotAllowedToRemoveChanged(IReviewParticipant participant, String whyNotAllowedToRemove) {
	}

	@Override
	public void whyNotAllowedToAccessReviewChanged(IReviewParticipant participant, String whyNotAllowedToAccess) {
	}
	
	@Override
	public void whyNotAllowedToTakeChanged(IReviewParticipant participant,	String whyNotAllowedToTake) {
	}
	
	@Override
	public void whyNotAllowedToChangeRoleChanged(IReviewParticipant participant, String whyNotAllowedToChangeRole) {
	}
	
	@Override
	public void requiredToSignChanged(IReviewParticipant participant, boolean isRequiredToSign) {
	}
	
	@Override
	public void signatureStatusChanged(IReviewParticipant participant, SignatureStatus status) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param participant IReviewParticipant object to be initialized by all callback methods
	 * @param listener IReviewParticipantListener object with registered callback methods
	 */
	public static void init(IReviewParticipant participant, IReviewParticipantListener listener) {
		// Callbacks fire in this fixed sequence, so a listener sees user, role and state before
		// any of the permission reasons.
		listener.userChanged(participant, participant.getUser());
		listener.roleChanged(participant, participant.getRole());
		listener.stateChanged(participant, participant.getState());
		listener.whyNotAllowedToPokeChanged(participant, participant.getWhyNotAllowedToPoke());
		listener.whyNotAllowedToCreateJiraTicketChanged(participant, participant.getWhyNotAllowedToCreateJiraTicket());
		listener.whyNotAllowedToRemoveChanged(participant, participant.getWhyNotAllowedToRemove());
		listener.whyNotAllowedToTakeChanged(participant, participant.getWhyNotAllowedToTake());
		listener.whyNotAllowedToChangeRoleChanged(participant, participant.getWhyNotAllowedToChangeRole());
		// The access reason is sent after the change-role reason, which is not the order in which
		// the callbacks are declared.
		listener.whyNotAllowedToAccessReviewChanged(participant, participant.getWhyNotAllowedToAccess());
		// The required-to-sign flag comes from the participant's role rather than from a
		// participant getter, so init needs getRole to return a non-null role; the role is read a
		// second time here.
		listener.requiredToSignChanged(participant, participant.getRole().isRequiredToSign());
		listener.signatureStatusChanged(participant, participant.getSignatureStatus());
	}

}
