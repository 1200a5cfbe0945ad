/*
 * Defect request tied to a review location; it declares no members of its own.
 */
package com.welvitro.jsonrpc.review;

public interface ReviewDefectRequest 
	extends BaseDefectRequest, ReviewLocation
{
}
