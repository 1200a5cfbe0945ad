package com.welvitro.collaborator;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;

/** Converts between the values of the JSON API and those of the client. */
public final class JsonAPIHandler
{
	private JsonAPIHandler()
	{
	}

	/** Both enums declare the same constant names. */
	public static Phase fromReviewPhase(ReviewPhase reviewPhase)
	{
		return reviewPhase == null ? null : Phase.valueOf(reviewPhase.name());
	}
}
