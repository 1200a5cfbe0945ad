/*
 * Lists the four commands that a trigger request can name through TriggerBaseRequest.
 */
package com.welvitro.jsonrpc.triggers;

public enum TriggerCommand
{
	REVIEW_STARTED,
	REVIEWED,
	CONTENT_REVIEWED,
	CREATE_REVIEW
}
