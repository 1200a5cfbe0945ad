/*
 * Fields shared by the trigger requests that extend it: the TriggerCommand to run and a user guid
 * string.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

public interface TriggerBaseRequest {

	TriggerCommand getTrigger();

	void setTrigger(TriggerCommand trigger);

	String getUserGuid();

	void setUserGuid(String userGuid);

}
