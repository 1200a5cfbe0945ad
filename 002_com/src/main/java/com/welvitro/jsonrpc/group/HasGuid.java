package com.welvitro.jsonrpc.group;

/**
 * Represents service parameter containing Guid.
 *
 */
public interface HasGuid {
	/**
	 * EditGroupRequest also gets this pair from CreateGroupRequest; the identical signatures merge
	 * into one.
	 */
	void setGuid(String guid);
	
	String getGuid();
}
