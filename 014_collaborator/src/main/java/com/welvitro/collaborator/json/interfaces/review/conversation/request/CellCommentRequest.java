/*
 * Combines comment text with a cell location given by sheet, row and column within a version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;

public interface CellCommentRequest extends BaseCommentRequest, CellLocation {
}
