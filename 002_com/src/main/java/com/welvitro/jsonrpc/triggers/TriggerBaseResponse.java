/*
 * Base for trigger responses, carrying a boxed success flag and an error message.
 */
package com.welvitro.jsonrpc.triggers;

public interface TriggerBaseResponse
{
	Boolean isSuccess();

	void setSuccess( Boolean success );

	String getErrorMessage();

	void setErrorMessage( String errorMessage );
}
