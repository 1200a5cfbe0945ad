package com.welvitro.ccollab.client.commands.argrefs;

import java.util.List;

/**
 * Reviews suggested for a changelist, ready to be listed to the user.
 */
public interface SuggestedReviews {

	/**
	 * @return one display line per suggested review
	 */
	List<String> getSuggestedReviews();

	/**
	 * @return the ID of the review to offer as the default answer, or null
	 */
	String getDefaultReview();
}
