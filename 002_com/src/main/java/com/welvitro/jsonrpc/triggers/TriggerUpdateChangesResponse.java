/*
 * Response contract with a single description string; unlike the other trigger responses, it does
 * not extend TriggerBaseResponse.
 */
package com.welvitro.jsonrpc.triggers;

public interface TriggerUpdateChangesResponse
{
	String getDescription();

	void setDescription( String description );
}
