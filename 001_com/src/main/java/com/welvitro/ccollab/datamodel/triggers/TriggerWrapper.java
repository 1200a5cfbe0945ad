/*
 * Decorates another ITriggers and forwards each event to it, with a per-event boolean switch that
 * can silence eight of the callbacks. All switches start true, so a fresh wrapper forwards
 * everything until a setter or setDoAll turns events off. reviewDeleted and mergeSignedReview have
 * no switch and are always forwarded. The delegate sits in a protected field that a subclass may
 * fill in itself after using the no-argument constructor.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

public class TriggerWrapper implements ITriggers {

	/**
	 * Delegate for every forwarded event; it must be non-null before any event arrives, since each
	 * forwarding call dereferences it.
	 */
	protected ITriggers trigger;

	public TriggerWrapper(ITriggers trigger) {
		this.trigger = trigger;
	}

	/**
	 * Leaves trigger null; a subclass using this constructor has to assign the field itself before
	 * the first event.
	 */
	protected TriggerWrapper() {
	}

	public boolean isDoingReviewCreated() {
		return doReviewCreated;
	}

	public void setDoReviewCreated(boolean x) {
		doReviewCreated = x;
	}

	public void reviewCreated(Review review) {
		// The check goes through the public isDoing getter rather than the field, so a subclass
		// that overrides the getter also changes whether the event passes.
		if (isDoingReviewCreated())
			trigger.reviewCreated(review);
	}

	public boolean isDoingReviewPhaseChanging() {
		return doReviewPhaseChanging;
	}

	public void setDoReviewPhaseChanging(boolean x) {
		doReviewPhaseChanging = x;
	}

	public void reviewPhaseChanging(Review review, Phase oldPhase,
			Phase newPhase, User actor) {
		if (isDoingReviewPhaseChanging())
			trigger.reviewPhaseChanging(review, oldPhase, newPhase, actor);
	}

	public boolean isDoingReviewPhaseChanged() {
		return doReviewPhaseChanged;
	}

	public void setDoReviewPhaseChanged(boolean x) {
		doReviewPhaseChanged = x;
	}

	public void reviewPhaseChanged(Review review, Phase oldPhase,
			Phase newPhase, User actor) {
		if (isDoingReviewPhaseChanged())
			trigger.reviewPhaseChanged(review, oldPhase, newPhase, actor);
	}

	public boolean isDoingAddedFiles() {
		return doAddedFiles;
	}

	public void setDoAddedFiles(boolean x) {
		doAddedFiles = x;
	}

	public void addedFiles(Review review, Changelist changelist, User actor) {
		if (isDoingAddedFiles())
			trigger.addedFiles(review, changelist, actor);
	}

	public boolean isDoingNotificationSent() {
		return doNotificationSent;
	}

	public void setDoNotificationSent(boolean x) {
		doNotificationSent = x;
	}

	public void notificationSent(Notification notif) {
		if (isDoingNotificationSent())
			trigger.notificationSent(notif);
	}

	public boolean isDoingDefectActivity() {
		return doDefectActivity;
	}

	public void setDoDefectActivity(boolean x) {
		doDefectActivity = x;
	}

	public void defectActivity(User actor, Defect defect) {
		if (isDoingDefectActivity())
			trigger.defectActivity(actor, defect);
	}

	public boolean isDoingUserCreated() {
		return doUserCreated;
	}

	public void setDoUserCreated(boolean x) {
		doUserCreated = x;
	}

	public void userCreated(User user) {
		if (isDoingUserCreated())
			trigger.userCreated(user);
	}

	public boolean isDoingRoleChanged() {
		return doRoleChanged;
	}

	public void setDoRoleChanged(boolean x) {
		doRoleChanged = x;
	}

	public void roleChanged(Review review, User user, Role role, User actor) {
		if (isDoingRoleChanged())
			trigger.roleChanged(review, user, role, actor);
	}

	/**
	 * No switch exists for deletion, so this reaches the delegate even after setDoAll(false).
	 */
	@Override
	public void reviewDeleted(Review review) {
		trigger.reviewDeleted(review);
	}

	@Override
	public void mergeSignedReview(Review rawReview) {
		trigger.mergeSignedReview(rawReview);
	}

	/**
	 * Sets all eight switches at once; the two unswitched events keep being forwarded whatever x
	 * is.
	 */
	public void setDoAll(boolean x) {
		doReviewCreated = x;
		doReviewPhaseChanging = x;
		doReviewPhaseChanged = x;
		doAddedFiles = x;
		doNotificationSent = x;
		doDefectActivity = x;
		doUserCreated = x;
		doRoleChanged = x;
	}

	/**
	 * Declared after the methods but initialized before either constructor body runs, so every
	 * switch is true on a new instance.
	 */
	private boolean doReviewCreated = true;
	private boolean doReviewPhaseChanging = true;
	private boolean doReviewPhaseChanged = true;
	private boolean doAddedFiles = true;
	private boolean doNotificationSent = true;
	private boolean doDefectActivity = true;
	private boolean doUserCreated = true;
	private boolean doRoleChanged = true;

}
