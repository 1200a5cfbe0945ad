/*
 * Comment request at a cell location: comment text plus CellLocation's sheet, row and column.
 */
package com.welvitro.jsonrpc.review;

public interface CellCommentRequest extends BaseCommentRequest, CellLocation { }
