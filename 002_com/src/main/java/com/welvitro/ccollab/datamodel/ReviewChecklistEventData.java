/*
 * Stored fields of a checklist event. The item is kept by name rather than by id, so the event
 * still reads the same if the item changes later.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Date;
import java.util.Map;

public class ReviewChecklistEventData extends DataObjectBase<ReviewChecklistEvent, ReviewChecklistEventData> {
	public Integer reviewId = 0;
	/**
	 * A fresh record defaults to checked, stamped now, with actor id 0.
	 */
	public Character wasChecked = Engine.CHAR_Y;
	public Date dateModified = new Date();
	public Integer actorUserId = 0;
	public String itemName = "";

	@Override
	public void getValidators(Map<String, DataValidator> out) {
		super.getValidators(out);
		// Both ids are indexed and foreign-keyed to reviews and users, with the same since value
		// used by the checklist item data.
		out.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false).setSince(812));
		out.put("actorUserId", DataValidator.getIndexedId().setForeignKey(UserData.class, true).setSince(812));
	}

	public void initialize(Integer reviewId, boolean wasChecked, Date date, Integer actorUserId, String itemName) {
		this.reviewId = reviewId;
		// The boolean is stored as CHAR_Y or CHAR_N so getWasChecked maps it straight back.
		this.wasChecked = wasChecked ? Engine.CHAR_Y : Engine.CHAR_N;
		this.dateModified = date;
		this.actorUserId = actorUserId;
		this.itemName = itemName;
	}
}
