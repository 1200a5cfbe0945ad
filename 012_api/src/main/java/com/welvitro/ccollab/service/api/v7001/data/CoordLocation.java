package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A location given by a page and x/y coordinates within a version of a review, plus a pin number.
 * JAXB binds it through the no-argument constructor and the getter/setter pairs. Any field left
 * unset stays 0.
 */
public class CoordLocation extends Location 
{
	private static final long serialVersionUID = 1L;

	private int reviewID;
	
	private int versionID;
	
	private int page;

	private int x;

	private int y;
	
	private int pinNumber;
	
	/**
	 * Default constructor.
	 */
	public CoordLocation() {
	}

	/**
	 * Returns the X coordinate of the location.
	 */
	public int getX() {
		return x;
	}

	/**
	 * Sets the X coordinate of the location.
	 */
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * Returns the Y coordinate of the location.
	 */
	public int getY() {
		return y;
	}

	/**
	 * Sets the Y coordinate of the location.
	 */
	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Returns the review ID.
	 */
	public int getReviewID() {
		return reviewID;
	}

	/**
	 * Sets the review ID.
	 */
	public void setReviewID(int reviewID) {
		this.reviewID = reviewID;
	}

	/**
	 * Returns the version ID.
	 */
	public int getVersionID() {
		return versionID;
	}

	/**
	 * Sets the version ID.
	 */
	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}
	
	/**
	 * Returns the document page number.
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Sets the document page number.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Returns the pin number
	 */
	public int getPinNumber() {
		return pinNumber;
	}

	/**
	 * Sets the pin number
	 */
	public void setPinNumber(int pinNumber) {
		this.pinNumber = pinNumber;
	}

}
