/*
 * Defect request located by a label string, carrying custom fields and comment text.
 */
package com.welvitro.jsonrpc.review;

public interface LabelDefectRequest extends BaseDefectRequest, LabelLocation {}
