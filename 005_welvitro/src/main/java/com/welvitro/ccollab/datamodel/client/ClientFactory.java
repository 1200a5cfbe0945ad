/*
 * Converts a server-side action item into a ClientActionItem. It parses the item's URL string and
 * takes the review id, review text and the item user's role name from the linked review. Without a
 * review, the id and review text stay null.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientFactory {
	private static final Log LOG = LogFactory.getLog(ClientFactory.class);
	
	private final User user;
	
	public ClientFactory(User user) {
		this.user = user;
	}
	
	public ClientActionItem get(ActionItem ai) {

		URL url;
		try {
			// A null URL string stays null. A malformed one is logged and also becomes null, so a
			// bad link never stops the conversion.
			url = (ai.getUrl() == null) ? null : new URL(ai.getUrl());
		} catch (MalformedURLException e) {
			LOG.warn("Could not parse URL for action item " + ai + ": " + ai.getUrl(), e);
			url = null;
		}

		Review review = ai.getReview();
		Integer reviewId = (review == null) ? null : review.getId();
		String reviewText = (review == null) ? null : review.getDisplayText(true);
		String roleText = null;
		if (review != null) {
			User user = ai.getUser();
			if (user != null) {
				Assignment a = review.getAssignmentForUser(user);
				if (a != null) {
					Role role = a.getRole();
					if (role != null) {
						roleText = role.getDisplayName();
					}
				}
			}
		}
		// Any break in the review, user, assignment and role chain ends here as an empty string,
		// so roleText is never null, unlike reviewText.
		roleText = StringUtils.defaultString(roleText);

		return new ClientActionItem(ai.getItemType(), url, reviewId, ai.getNextActionText(), reviewText, roleText);
	}	
}
