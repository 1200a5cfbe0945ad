/*
 * Wraps one checklist item of a review. Its checked state, the user who checked it and when are
 * kept together on the data record and changed only as a set by setChecked.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public class ReviewChecklistItem extends EngineObjectBase<ReviewChecklistItem, ReviewChecklistItemData> {

	public ReviewChecklistItem(Engine engine, ReviewChecklistItemData data) {
		super(engine, data);
	}
	

	public Review getReview() {
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}

	public String getTitle() {
		return data.title;
	}

	public User getActor() {
		return getEngine().loadEngineObjectById(User.class, data.actorId);
	}

	public Date getDateModified() {
		return data.lastUpdated;
	}

	public boolean isChecked() {
		return Engine.CHAR_Y.equals(data.isChecked);
	}

	/**
	 * When checking, actor must be non-null because its id is read; unchecking clears actorId to 0
	 * and lastUpdated to null, so getDateModified then returns null.
	 */
	public void setChecked(boolean isChecked, User actor) {
		if (isChecked)
		{
			data.isChecked = Engine.CHAR_Y;
			data.actorId = actor.getId();
			data.lastUpdated = new Date();
		}
		else
		{
			data.isChecked = Engine.CHAR_N;
			data.actorId = 0;
			data.lastUpdated = null;
		}
	}
}
