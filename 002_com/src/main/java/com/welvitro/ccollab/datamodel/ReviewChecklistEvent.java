/*
 * Read-only view of one recorded check or uncheck of a review checklist item, with the acting user
 * and review loaded on demand.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public class ReviewChecklistEvent extends EngineObjectBase<ReviewChecklistEvent, ReviewChecklistEventData> {
	public ReviewChecklistEvent(Engine engine, ReviewChecklistEventData data) {
		super(engine, data);
	}

	public String getChecklistItemTitle() {
		return data.itemName;
	}

	public Date getDateModified() {
		return data.dateModified;
	}

	public boolean getWasChecked() {
		// Anything other than CHAR_Y, including null, reads as unchecked.
		return Engine.CHAR_Y.equals(data.wasChecked);
	}

	public User getActor() {
		return getEngine().loadEngineObjectById(User.class, data.actorUserId);
	}

	public Review getEventReview() {
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}
}
