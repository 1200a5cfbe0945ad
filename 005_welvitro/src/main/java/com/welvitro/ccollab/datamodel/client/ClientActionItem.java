/*
 * Immutable value holding one action item as shown to a client: its type, an optional link, the
 * review it concerns and three display strings. Items sort by type first and then by review id, so
 * items of one kind group together.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.util.CompareUtils;

import java.net.URL;

public class ClientActionItem implements Comparable<ClientActionItem> {
	private final ActionItemType type;
	final URL url;
	private final Integer reviewId;
	private final String nextActionText;
	private final String reviewText;
	private final String roleText;
	
	public ClientActionItem(ActionItemType type, URL url, Integer reviewId, String nextActionText, String reviewText, String roleText) {
		this.type = type;
		this.url = url;
		this.nextActionText = nextActionText;
		this.reviewId = reviewId;
		this.reviewText = reviewText;
		this.roleText = roleText;
	}
	
	public ActionItemType getType() {
		return type;
	}
	
	public URL getUrl() {
		return url;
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
	 * Type decides the order; review id only breaks ties. Both comparisons go through
	 * CompareUtils.compareObjects, so where null types or ids rank is decided there.
	 */
	public int compareTo(ClientActionItem o) {
		int result = CompareUtils.compareObjects(getType(), o.getType());
		if (result == 0) {
			result = CompareUtils.compareObjects(getReviewId(), o.getReviewId());
		}
		return result;
	}

}
