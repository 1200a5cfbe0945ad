/*
 * Gives IReviewMovingOnListener implementations do-nothing callbacks to override selectively, and
 * a static init that replays the current state of an IReviewMovingOn into any listener. init reads
 * each property through the object's getters and passes it to the matching callback, so a newly
 * attached listener receives the same values that later change events would carry. Per-activity
 * reasons are sent once for every ActivityType constant.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * Convenience methods for initializing all properties and events of
 * IReviewMovingOn objects.
 * 
 * @see IReviewMovingOnListener
 * @see IReviewMovingOn
 */
public class ReviewMovingOnAdapter implements IReviewMovingOnListener {

	/**
	 * Each callback in this class has an empty body, so a subclass overrides only the events it
	 * reacts to.
	 */
	@Override
	public void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn,
			ActivityType activityType, String whyNotAllowedToFinish) {
	}

	@Override
	public void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn,
			ActivityType activityType, String whyNotAllowedToWait) {
	}

	@Override
	public void whyNotAllowedToAnnotateChanged(IReviewMovingOn movingOn,
			String whyNotAllowedToAnnotate) {
	}

	@Override
	public void explanationChanged(IReviewMovingOn movingOn, String explanation) {

	}

	@Override
	public void isAuthorRoleChanged(IReviewMovingOn movingOn, boolean isAuthorRole) {

	}

	@Override
	public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
	}

	@Override
	public void needSignaturesChanged(IReviewMovingOn movingOn,
			boolean needsSignatures) {
	}

	@Override
	public void signatureStatusChanged(IReviewMovingOn movingOn,
			SignatureStatus status) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param movingOn IReviewMovingOn object to be initialized by all callback methods
	 * @param listener IReviewMovingOnListener object with registered callback methods
	 */
	public static void init(IReviewMovingOn movingOn,  IReviewMovingOnListener listener) {
		listener.explanationChanged(movingOn, movingOn.getExplanation());
		// Loops over every ActivityType constant, so a listener gets one finish reason and one
		// wait reason per constant.
		for (ActivityType activityType : ActivityType.values()) {
			listener.whyNotAllowedToFinishChanged(movingOn, activityType, movingOn.getWhyNotAllowedToFinish(activityType));
			listener.whyNotAllowedToWaitChanged(movingOn, activityType, movingOn.getWhyNotAllowedToWait(activityType));
			// The annotate reason does not depend on activityType, so the same value is sent once
			// per ActivityType constant.
			listener.whyNotAllowedToAnnotateChanged(movingOn, movingOn.getWhyNotAllowedToAnnotate());
		}
		// The remaining properties are single values and are sent once each, after the loop.
		listener.isAuthorRoleChanged(movingOn, movingOn.isAuthorRole());
		listener.phaseChanged(movingOn, movingOn.getPhase());
		listener.needSignaturesChanged(movingOn, movingOn.isNeedsSignatures());
		listener.signatureStatusChanged(movingOn, movingOn.getSignatureStatus());

	}
}
