/*
 * A Location that names a spot by label inside one version of a file in one review; any of the
 * three fields may be null when not set.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A labeled location within a version of a file in a review.
 */
public class LabelLocation extends Location {
	private static final long serialVersionUID = 1L;

	private Integer reviewID;
	private Integer versionID;
	private String label;

	public Integer getReviewID() {
		return reviewID;
	}

	public void setReviewID(Integer reviewID) {
		this.reviewID = reviewID;
	}

	public Integer getVersionID() {
		return versionID;
	}

	public void setVersionID(Integer versionID) {
		this.versionID = versionID;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
