/*
 * Response carrying a single nullable Boolean success flag.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

public interface SuccessResponse
{

	Boolean isSuccess();

	void setSuccess( Boolean success );

}
