/*
 * Holds a list of Locator values under the pinCoordinates property, each describing one placement.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;

import java.util.List;

public interface PinCoordinateResponse {
	List<Locator> getPinCoordinates();

	void setPinCoordinates(List<Locator> pinCoordinates);
}
