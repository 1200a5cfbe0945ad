/*
 * Reports a sync outcome as a nullable Boolean success flag plus an error message string.
 */
package com.welvitro.collaborator.json.interfaces.scm.response;

public interface P4SyncUsersResponse {
	public Boolean isSuccess();

	public void setSuccess(Boolean success);

	public String getErrorMessage();

	public void setErrorMessage(String errorMessage);
}
