/*
 * Redirects permanently to the WebUi review summary, using the constructor's review id or, when
 * none was given, one read from page state.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.PermanentRedirectController;

import java.net.URI;

@Deprecated
public class ReviewDisplay extends PermanentRedirectController {

	private Integer reviewId = null;
	public ReviewDisplay() {reviewId = null;}
	public ReviewDisplay(int reviewId) { this.reviewId = reviewId;	}

	@Override
	protected URI getRedirect() {
		// Looked up once, then cached in the field.
		if (reviewId == null)
			reviewId = registerPageStateInteger("reviewid", -1);
		return WebUi.getReviewSummary(reviewId);
	}

}
