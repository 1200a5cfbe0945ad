package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A location covering a whole version of a file in a review.
 */
public class OverallLocation extends Location {
	private static final long serialVersionUID = 1L;

	private Integer reviewID;
	private Integer versionID;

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
}
