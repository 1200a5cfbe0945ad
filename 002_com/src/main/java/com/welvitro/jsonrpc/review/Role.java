/*
 * Six participant roles with a case-insensitive name lookup.
 */
package com.welvitro.jsonrpc.review;

public enum Role
{
	AUTHOR,
	REVIEWER,
	OBSERVER,
	MODERATOR,
	READER,
	TESTER;
	
	/**
	 * Matches ignoring case, so "reviewer" yields REVIEWER; a null or unknown name returns null.
	 */
	public static Role fromSystemName(String systemName) {
		for (Role r : Role.values()) {
			if (r.name().equalsIgnoreCase(systemName))
				return r;
		}
		
		return null;
	}
}
