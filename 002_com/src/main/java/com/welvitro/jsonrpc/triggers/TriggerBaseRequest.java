/*
 * Base for trigger requests: every subtype carries a TriggerCommand and a user GUID.
 */
package com.welvitro.jsonrpc.triggers;

public interface TriggerBaseRequest
{
	TriggerCommand getTrigger();

	void setTrigger( TriggerCommand triggerCommand );

	String getUserGuid();

	void setUserGuid( String userGuid );
}
