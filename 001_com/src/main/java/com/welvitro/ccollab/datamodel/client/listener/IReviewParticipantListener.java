/*
 * Callback contract for an IReviewParticipant, reporting a new contributor, IRole or
 * AssignmentState, several permission reasons as strings, and the participant's signing
 * requirement and SignatureStatus.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

public interface IReviewParticipantListener
{
	/**
	 * The user callback passes an IContributor, not an IUser as the checklist item listener does.
	 */
	void userChanged(IReviewParticipant source, IContributor value);
	void roleChanged(IReviewParticipant source, IRole value);
	void stateChanged(IReviewParticipant source, AssignmentState value);

	void whyNotAllowedToPokeChanged(IReviewParticipant source, String value);
	void whyNotAllowedToRemoveChanged(IReviewParticipant source, String value);
	void whyNotAllowedToTakeChanged(IReviewParticipant source, String value);
	void whyNotAllowedToAccessReviewChanged(IReviewParticipant source, String value);
	
	/**
	 * Signing is split into a boolean requirement and a SignatureStatus, so the two arrive as
	 * separate events.
	 */
	void requiredToSignChanged(IReviewParticipant source, boolean value);
	void signatureStatusChanged(IReviewParticipant source, SignatureStatus value);
	
	void whyNotAllowedToChangeRoleChanged(IReviewParticipant source, String value);
	void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant source, String value);
	
}
