/*
 * Outcome fields shared by the trigger responses: a Boolean success flag and an error message
 * string.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface TriggerBaseResponse {

	Boolean isSuccess();

	void setSuccess(Boolean success);

	String getErrorMessage();

	void setErrorMessage(String errorMessage);

}
