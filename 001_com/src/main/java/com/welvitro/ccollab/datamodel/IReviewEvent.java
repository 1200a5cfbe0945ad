/*
 * Read-only view of a review event: its timestamp, its review and its timeline text.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public interface IReviewEvent
{
	public Date getTimestamp();

	public Review getReview();

	public String getTimelineMessage();
}
