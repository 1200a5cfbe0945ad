/*
 * Comment request at a coordinate location: comment text plus page, x, y and pin number.
 */
package com.welvitro.jsonrpc.review;

public interface CoordinateCommentRequest extends BaseCommentRequest, CoordinateLocation { }
