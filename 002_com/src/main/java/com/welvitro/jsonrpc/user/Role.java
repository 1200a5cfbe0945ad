/*
 * The three roles used by the author and file subscription requests.
 */
package com.welvitro.jsonrpc.user;

public enum Role
{
	MODERATOR,
	REVIEWER,
	OBSERVER
}
