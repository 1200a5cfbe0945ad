/*
 * Holds a client-side copy of an action item: its type, absolute and relative URLs, the review id
 * and texts, and the user's role text. It is built from a server ActionItem, from an InitData
 * bundle, or through the protected no-argument constructor. Equality and hashing work by
 * reflection over the fields. Ordering compares type first, then review id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Convertible
public class DMActionItem implements IActionItem {
	private static final Log LOG = LogFactory.getLog(DMActionItem.class); 

	@Convert private ActionItemType type;
	@Convert private URL url;
	@Convert private String relativeUrl;
	/**
	 * Final, so every constructor must assign it; the no-argument constructor sets it to null.
	 */
	@Convert private final Integer reviewId;
	@Convert private String reviewText;
	@Convert private String nextActionText;
	@Convert private String roleText;

	public DMActionItem(ActionItem actionItem) {
		type = actionItem.getItemType();
		try {
			// A null URL stays null. A malformed one is logged as a warning and stored as null, so
			// construction still succeeds.
			url = actionItem.getUrl() == null ? null : new URL(actionItem.getUrl());
		} catch (MalformedURLException e) {
			LOG.warn("Could not parse URL for action item " + actionItem + ": " + actionItem.getUrl(), e);
			url = null;
		}
		relativeUrl = actionItem.getRelativeUrl();
		
		Review review = actionItem.getReview();
		// Without a review, both the id and the display text stay null.
		reviewId = review == null ? null : review.getId();
		reviewText = review == null ? null : review.getDisplayText(true);
		nextActionText = actionItem.getNextActionText();
		
		// A role is looked up only when the review, the user, the user's assignment and its role
		// all exist; any missing link leaves roleText null at this point.
		if(review != null) {
			User user = actionItem.getUser();
			if(user != null) {
				Assignment assignment = review.getAssignmentForUser(user);
				if(assignment != null) {
					Role role = assignment.getRole();
					if(role != null) {
						roleText = role.getDisplayName();
					}
				}
			}
		}
		// StringUtils.defaultString turns null into an empty string, so this constructor never
		// leaves roleText null. The InitData path copies whatever value it was given.
		roleText = StringUtils.defaultString(roleText);
	}
	
	public DMActionItem(InitData initData) {
		type = initData.type;
		url = initData.url;
		relativeUrl = initData.relativeUrl;
		reviewId = initData.reviewId;
		reviewText = initData.reviewText;
		nextActionText = initData.nextActionText;
		roleText = initData.roleText;
	}

	protected DMActionItem() {
		reviewId = null;
	}
	
	public ActionItemType getType() {
		return type;
	}

	public URL getUrl() {
		return url;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	public Integer getReviewId() {
		return reviewId;
	}

	public String getNextActionText() {
		return nextActionText;
	}
	
	public String getReviewText() {
		return reviewText;
	}
	
	public String getRoleText() {
		return roleText;
	}

	/**
	 * Action items of the same type are ordered by review id, so items of one type with the same
	 * review compare as 0.
	 */
	public int compareTo(IActionItem o) {
		int result = CompareUtils.compareObjects(getType(), o.getType());
		if(result == 0) {
			result = CompareUtils.compareObjects(getReviewId(), o.getReviewId()); 
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// EqualsBuilder.reflectionEquals compares every non-transient field, including fields
		// added by subclasses such as DMClientActionItem's scmMaterials.
		return EqualsBuilder.reflectionEquals(obj, this);
	}
	
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

	/**
	 * Bundles the seven field values for the second constructor, which copies them as given, with
	 * no URL parsing and no roleText defaulting.
	 */
	public static class InitData {
		private final ActionItemType type;
		private final URL url;
		private final String relativeUrl;
		private final Integer reviewId;
		private final String reviewText;
		private final String nextActionText;
		private final String roleText;

		public InitData(ActionItemType type, URL url, String relativeUrl, Integer reviewId, String reviewText,
				String nextActionText, String roleText) {
			this.type = type;
			this.url = url;
			this.relativeUrl = relativeUrl;
			this.reviewId = reviewId;
			this.reviewText = reviewText;
			this.nextActionText = nextActionText;
			this.roleText = roleText;
		}
	}
}
