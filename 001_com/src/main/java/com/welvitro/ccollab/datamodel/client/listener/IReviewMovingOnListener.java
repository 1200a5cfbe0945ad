/*
 * Callback contract for an IReviewMovingOn, reporting explanation and Phase changes, permission
 * reasons, the author role flag, the need for signatures, and SignatureStatus.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

public interface IReviewMovingOnListener
{
	void explanationChanged(IReviewMovingOn source, String value);
	void phaseChanged(IReviewMovingOn source, Phase value);

	/**
	 * Waiting and finishing reasons are given per ActivityType, so one source can report a
	 * separate reason for each activity.
	 */
	void whyNotAllowedToWaitChanged(IReviewMovingOn source, ActivityType activityType, String value);
	void whyNotAllowedToFinishChanged(IReviewMovingOn source, ActivityType activityType, String value);
	void whyNotAllowedToAnnotateChanged(IReviewMovingOn source, String value);
	
	void isAuthorRoleChanged(IReviewMovingOn source, boolean value);
	void needSignaturesChanged(IReviewMovingOn source, boolean value);
	void signatureStatusChanged(IReviewMovingOn source, SignatureStatus value);
}
