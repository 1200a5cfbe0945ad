package com.welvitro.jsonrpc.review;

/**
 * Defect request at a line location: custom fields and comment text plus a line number.
 */
public interface LineDefectRequest extends BaseDefectRequest, LineLocation { }
