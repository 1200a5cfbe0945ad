/*
 * Version location narrowed to a point by page and x and y coordinates, with a pin number
 * alongside.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface CoordinateLocation extends VersionLocation {
	Integer getPage();

	void setPage(Integer page);

	Integer getX();

	void setX(Integer x);

	Integer getY();

	void setY(Integer y);

	Integer getPinNumber();

	void setPinNumber(Integer pinNumber);
}
