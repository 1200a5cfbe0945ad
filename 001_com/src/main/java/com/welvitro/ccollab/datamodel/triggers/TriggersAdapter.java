/*
 * Gives empty implementations of the trigger callbacks, so a subclass overrides only the events it
 * cares about and the rest are ignored. The class is abstract and cannot be instantiated itself,
 * and each method here returns without doing anything.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

public abstract class TriggersAdapter implements ITriggers {

	public void addedFiles(Review review, Changelist changelist, User actor) {
	}

	public void defectActivity(User actor, Defect defect) {
	}

	public void notificationSent(Notification notif) {
	}

	public void reviewCreated(Review review) {
	}

  public void reviewDeleted(Review review) {
  }

	public void reviewPhaseChanged(Review review, Phase oldPhase,
			Phase newPhase, User actor) {
	}

	public void reviewPhaseChanging(Review review, Phase oldPhase,
			Phase newPhase, User actor) {
	}

	public void userCreated(User user) {
	}

	public void roleChanged(Review review, User user, Role role, User actor) {
	}

	/**
	 * Also a no-op: a signed-review merge is ignored unless a subclass overrides this.
	 */
	@Override
	public void mergeSignedReview(Review rawReview) {
	}
}
