/*
 * Defect request at a version location; it declares no members of its own.
 */
package com.welvitro.jsonrpc.review;

public interface VersionDefectRequest
	extends BaseDefectRequest, VersionLocation
{
}
