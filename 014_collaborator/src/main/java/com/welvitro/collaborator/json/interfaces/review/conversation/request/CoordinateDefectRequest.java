/*
 * Pairs defect text and custom fields with a point location: page, x, y and pin number.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;

public interface CoordinateDefectRequest extends BaseDefectRequest, CoordinateLocation {
}
