package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A spreadsheet cell within a version of a file in a review; row and column count from zero.
 */
public class CellLocation extends Location {
	private static final long serialVersionUID = 1L;

	private Integer reviewID;
	private Integer versionID;
	private String sheet;
	private Integer row;
	private Integer column;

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

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}

	public Integer getRow() {
		return row;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	public Integer getColumn() {
		return column;
	}

	public void setColumn(Integer column) {
		this.column = column;
	}
}
