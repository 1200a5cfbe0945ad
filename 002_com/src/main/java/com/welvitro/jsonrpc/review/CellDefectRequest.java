/*
 * Defect request at a cell location: custom fields and comment text plus sheet, row and column.
 */
package com.welvitro.jsonrpc.review;

public interface CellDefectRequest extends BaseDefectRequest, CellLocation { }
