/*
 * Stored fields of a review checklist item; initialize sets only the review and title, leaving the
 * item unchecked.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Date;
import java.util.Map;

public class ReviewChecklistItemData extends DataObjectBase<ReviewChecklistItem, ReviewChecklistItemData> {
	public Integer reviewId = 0;
	public String title = "";
	public Integer actorId = 0;
	/**
	 * A new item starts unchecked with actor id 0 but with lastUpdated set to its creation time,
	 * not null as after an uncheck.
	 */
	public Date lastUpdated = new Date();
	public Character isChecked = Engine.CHAR_N;

	public void initialize(Integer reviewId, String title) {
		this.reviewId = reviewId;
		this.title = title;
	}

	@Override
	public void getValidators(Map<String, DataValidator> out) {
		super.getValidators(out);
		out.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false).setSince(812));
		out.put("actorId", DataValidator.getIndexedId().setForeignKey(UserData.class, true).setSince(812));
	}

}
