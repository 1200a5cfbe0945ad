/*
 * Response contract that pairs a boxed success flag with an error message string.
 */
package com.welvitro.jsonrpc.scm;

public interface P4SyncUsersResponse
{
	Boolean isSuccess();

	void setSuccess( Boolean success );

	String getErrorMessage();

	void setErrorMessage( String errorMessage );
}
