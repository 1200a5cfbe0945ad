/*
 * Defect request at a coordinate location: custom fields and comment text plus page, x, y and pin
 * number.
 */
package com.welvitro.jsonrpc.review;

public interface CoordinateDefectRequest extends BaseDefectRequest, CoordinateLocation { }
