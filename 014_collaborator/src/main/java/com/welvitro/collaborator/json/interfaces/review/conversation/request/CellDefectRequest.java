/*
 * Combines defect text and custom fields with a cell location given by sheet, row and column.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;

public interface CellDefectRequest extends BaseDefectRequest, CellLocation {
}
