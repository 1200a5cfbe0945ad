/*
 * Comment request at a version location; it declares no members of its own.
 */
package com.welvitro.jsonrpc.review;

public interface VersionCommentRequest
	extends BaseCommentRequest, VersionLocation
{
}
